package ai

import task.Task
import threading.currentThreadController
import village.life.ScriptBase

/**
 * A task that a scene runs beside its commands (ScriptBase ticks it every frame) to steer
 * another actor's script. It measures its own time on the game clock.
 */
abstract class AiTask(val scene: ScriptBase) : Task() {
    enum class Mode { NONE, FOLLOW, LEAD }

    enum class Side { LEFT, RIGHT, BOTH }

    private var startTime = 0L

    /**
     * Game time since the task started, in ms.
     */
    val elapsed: Long
        get() = now() - startTime

    private fun now(): Long = currentThreadController()?.now ?: 0L

    override fun doStart() {
        startTime = now()
        onStart()
    }

    override fun doTick() {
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
