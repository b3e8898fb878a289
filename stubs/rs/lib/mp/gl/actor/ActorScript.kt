// Stand-in for the engine: a script that drives one actor; while it runs, the host ticks it through the actor.
package rs.lib.mp.gl.actor

import script.Script
import skeleton.Actor

abstract class ActorScript(val actor: Actor) : Script() {
    override fun onScriptStart() {
        // A child script is ticked by its parent, not by the host.
        if (parent == null) actor.script = this
    }

    override fun onScriptFinish() {
        if (actor.script === this) actor.script = null
    }
}
