package behavior

/**
 * Ends the script.
 */
class FinishBehavior : Behavior() {
    override fun start() {
        // Never calls complete(); the only step here is finishing the script.
        script.finish()
    }
}
