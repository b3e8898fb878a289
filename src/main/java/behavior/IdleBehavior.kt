package behavior

/**
 * Stands idle; the next command follows at once.
 */
class IdleBehavior : Behavior() {
    override fun start() {
        script.playAnimation(0, "idle", true)
        // The idle clip keeps looping after this command has already completed.
        complete()
    }
}
