// Stand-in for the host: the main-thread controller on the simulated clock; timers run when the host's clock passes them.
package threading

import java.util.PriorityQueue

/**
 * One simulated clock with its timers. Nothing runs by itself: the host calls [advanceTo] each
 * frame, which runs every due timer in time order (a timer set while running gets the time of the
 * timer that set it as its base).
 */
class ThreadController {
    class Timer internal constructor(val time: Long, internal val seq: Long, internal val block: () -> Unit) {
        var isCancelled = false
            internal set
        var isDone = false
            internal set
    }

    /** Current time of the simulated clock, in ms since the host started. */
    var now: Long = 0L
        private set

    private var seq = 0L
    private val queue = PriorityQueue<Timer>(compareBy<Timer>({ it.time }, { it.seq }))

    fun setTimeout(block: () -> Unit, millis: Long): Timer {
        val t = Timer(now + maxOf(0L, millis), seq++, block)
        queue.add(t)
        return t
    }

    fun postDelayed(block: () -> Unit, millis: Long): Timer = setTimeout(block, millis)

    /** Runs the block at the next clock step. */
    fun post(block: () -> Unit): Timer = setTimeout(block, 0L)

    fun clearTimeout(timer: Timer?) {
        if (timer == null || timer.isDone) return
        timer.isCancelled = true
        queue.remove(timer)
    }

    /** Moves the clock to [time], running every timer due up to then. */
    fun advanceTo(time: Long) {
        while (true) {
            val next = queue.peek() ?: break
            if (next.time > time) break
            queue.poll()
            if (next.isCancelled) continue
            if (next.time > now) now = next.time
            next.isDone = true
            next.block()
        }
        if (time > now) now = time
    }

    fun cancelAll() {
        for (t in queue) t.isCancelled = true
        queue.clear()
    }

    companion object {
        /** The controller of the running host; set by the host. */
        @JvmStatic
        var current: ThreadController? = null
    }
}

fun currentThreadController(): ThreadController? = ThreadController.current
