// Stand-in for the engine: a generic script with a start, per-frame ticks and an end; it can run as the child of another script.
package script

abstract class Script {
    var parent: Script? = null
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var onFinishCallback: ((Script) -> Unit)? = null

    fun start() {
        check(!isStarted) { "script already started" }
        isStarted = true
        onScriptStart()
        doInit()
        if (!isFinished) doStart()
    }

    fun tick(dt: Long) {
        if (isStarted && !isFinished) doTick(dt)
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        doFinish()
        onScriptFinish()
        onFinishCallback?.invoke(this)
    }

    open fun cancel() {
        if (isFinished) return
        isCancelled = true
        finish()
    }

    protected open fun onScriptStart() {}
    protected open fun onScriptFinish() {}

    open fun doInit() {}
    open fun doStart() {}
    open fun doTick(dt: Long) {}
    open fun doFinish() {}
}
