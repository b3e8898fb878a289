// Stand-in for the host: shared random helpers on one generator seeded from Platform.getSeed().
package app.random

import app.Platform
import kotlin.random.Random

object Randoms {
    private var seededWith: Int? = null
    private var generator: Random = Random(Platform.getSeed())

    /** The shared generator; re-created when the platform seed changes. */
    val random: Random
        get() {
            val seed = Platform.getSeed()
            if (seededWith != seed) {
                seededWith = seed
                generator = Random(seed)
            }
            return generator
        }

    /** Uniform float in [min, max). */
    fun randomFloat(min: Float, max: Float): Float {
        if (max <= min) return min
        return min + random.nextFloat() * (max - min)
    }

    fun inRange(min: Float, max: Float): Float = randomFloat(min, max)

    /** Uniform int in [range.first, range.last], both ends included. */
    fun nextInRange(random: Random, range: IntRange): Int {
        require(!range.isEmpty()) { "empty range $range" }
        return random.nextInt(range.first, range.last + 1)
    }

    /** A fresh seed from the shared generator (each call gives the next one). */
    fun get(): Int = random.nextInt()
}
