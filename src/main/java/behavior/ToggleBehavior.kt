package behavior

/**
 * Switches the script's active flag, then ends.
 */
class ToggleBehavior(private val on: Boolean) : Behavior() {
    override fun start() {
        // Takes effect immediately, and the command completes within the same start.
        script.active = on
        complete()
    }
}
