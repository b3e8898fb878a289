/*
 * Adds up each tick's seconds and completes once they reach the millisecond timeout; at dt 0.25,
 * 500 ms takes two ticks.
 */
package behavior

/**
 * Completes after [timeout] milliseconds.
 */
open class TimedBehavior(private val timeout: Int) : Behavior() {
    private var elapsed = 0f

    override fun tick(dt: Float) {
        super.tick(dt)
        elapsed += dt
        if (elapsed * 1000f >= timeout) {
            complete()
        }
    }
}
