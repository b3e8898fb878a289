package behavior

/**
 * The script's idle command: it runs the next queued command, or asks the script to queue more.
 */
class EndBehavior() : Behavior() {
    private var toIdle = false

    /**
     * With [toIdle] the actor, once his clip on the main track has ended, stands idle.
     */
    constructor(toIdle: Boolean) : this() {
        this.toIdle = toIdle
    }

    override fun start() {
        // A clip still playing on track 0 is not cut; the idle clip starts only once that track is
        // done.
        if (toIdle && script.actor.isVisible() && isTrackDone(0)) {
            script.playAnimation(0, "idle", true)
        }
    }

    override fun tick(dt: Float) {
        if (script.cmdQueue.isEmpty()) {
            script.setupScript()
        }
        // The queue is read again after setupScript, and the next command runs only while this one
        // is still current.
        if (isCurrent && script.cmdQueue.isNotEmpty()) {
            script.runNextCmd()
        }
    }
}
