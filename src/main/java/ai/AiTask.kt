package ai

import task.Task
import village.life.ScriptBase

/**
 * A task that a scene runs beside its commands (ScriptBase ticks it every frame) to steer
 * another actor's script.
 */
abstract class AiTask(val scene: ScriptBase) : Task() {
    enum class Mode { NONE, FOLLOW, LEAD }

    enum class Side { LEFT, RIGHT, BOTH }

    override fun doStart() {
        onStart()
    }

    override fun doTick() {
        // Once the scene has ended, the task stops itself on its next tick, so the partner is let
        // go even when nobody calls stop.
        if (scene.isFinished) {
            stop()
            return
        }
        onTick()
    }

    override fun doCancel() {
        onStop()
    }

    /**
     * Ends the task early, letting the partner go.
     */
    fun stop() {
        cancel()
    }

    protected open fun onStart() {}
    protected open fun onTick() {}
    protected open fun onStop() {}
}
