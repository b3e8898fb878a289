package interaction

import event.EventController
import skeleton.Actor
import village.life.RouteScript

/**
 * A script that can ask another actor's scene for an interaction: it posts an
 * "interaction_request" with itself as the source; the scene that accepts replies with an
 * "interaction_response".
 */
open class InteractionScript(id: String, actor: Actor, homeNode: Int, spawnOnStart: Boolean = true) :
    RouteScript(id, actor, homeNode, spawnOnStart) {
    fun requestInteraction(data: Any? = null) {
        // This script is the event's source, so GameEvent.target lets the accepting scene reply to
        // it.
        scriptRunner.post(EventController.GameEvent("interaction_request", this, data))
    }
}
