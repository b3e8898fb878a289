// Stand-in for the host: platform services (random seed, main thread with timers on the simulated clock).
package app

import threading.ThreadController

object Platform {
    /** Seed for the scripts' random generators; the host sets it. */
    private var seedValue: Int = 1

    fun getSeed(): Int = seedValue

    fun setSeed(seed: Int) {
        seedValue = seed
    }

    fun getThread(): ThreadController? = ThreadController.current
}
