package behavior

import script.Script

/**
 * Runs a child script until it finishes. When another command replaces this one, or the script
 * ends first, the child is cancelled, so its own end still runs.
 */
class ScriptBehavior(private val child: Script, private val l: ((Behavior) -> Boolean)? = null) : Behavior() {
    private var onScriptEnd: ((Script) -> Unit)? = null

    override fun start() {
        child.parent = script
        // The parent's own callback is kept and chained after cancelling the child, so both still
        // run.
        onScriptEnd = script.onFinishCallback
        script.onFinishCallback = { child.cancel(); onScriptEnd?.invoke(it) }
        child.start()
    }

    override fun tick(dt: Float) {
        // Seconds to whole milliseconds: dt 0.0165 gives 16, and the fraction is dropped.
        child.tick((dt * 1000f).toLong())
        if (child.isFinished) complete()
    }

    override fun onFinish() {
        // Puts the parent's callback back, so a finished child is not cancelled again later.
        script.onFinishCallback = onScriptEnd
    }

    override fun onStop() {
        // The callback is restored before the child is cancelled.
        onFinish()
        child.cancel()
    }
}
