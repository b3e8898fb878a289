package app.grandpa

import behavior.FinishBehavior
import skeleton.Actor
import village.life.ScriptBase

/**
 * Scene 1: the grandpa's mini actions one after another: shaking his fist, peeping out, peeping
 * out with a candle, going out with a gun and feeding the chickens.
 */
class Scene1Script(actor: Actor) : ScriptBase("scene_1", actor, 0u) {
    /**
     * Action indices in the order they play; each one runs as its own GrandpaActionScene.
     */
    private val actions = listOf(0, 4, 5, 3, 1)

    override fun setupScript() {
        for (index in actions) {
            addScript(GrandpaActionScene(spineActor, index))
        }
        addCmd(FinishBehavior())
    }
}
