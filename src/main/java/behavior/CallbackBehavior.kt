package behavior

/**
 * Runs a block, then ends.
 */
class CallbackBehavior(private val callback: (Behavior) -> Unit) : Behavior() {
    override fun start() {
        callback(this)
        // The command ends as soon as the callback returns, whatever the callback started.
        complete()
    }
}
