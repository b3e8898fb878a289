package behavior

import script.Script

/**
 * Runs a child script until it finishes.
 */
class ScriptBehavior(private val child: Script, private val l: ((Behavior) -> Boolean)? = null) : Behavior() {
    override fun start() {
        child.parent = script
        child.start()
    }

    override fun tick(dt: Float) {
        child.tick((dt * 1000f).toLong())
        if (child.isFinished) complete()
    }
}
