package behavior

/**
 * Waits the given number of milliseconds.
 */
class DelayBehavior(ms: Int) : TimedBehavior(ms)
