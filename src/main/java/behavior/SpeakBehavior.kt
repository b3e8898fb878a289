package behavior

/**
 * Switches the gait of the following moves: "walk" or "run".
 */
class SpeakBehavior(private val gait: String) : Behavior() {
    override fun start() {
        // Any gait other than "run", including a typo, switches to walking.
        if (gait == "run") script.startRun() else script.startWalk()
        complete()
    }
}
