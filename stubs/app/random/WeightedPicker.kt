// Stand-in for the host: a weighted random choice among (weight, value) options.
package app.random

import kotlin.random.Random

class WeightedPicker(private val options: List<Pair<Float, Int>>) {
    constructor(options: Array<Pair<Float, Int>>) : this(options.toList())

    private val total = options.sumOf { it.first.toDouble() }.toFloat()

    init {
        require(options.isNotEmpty()) { "no options" }
        require(options.all { it.first >= 0f } && total > 0f) { "weights must be >= 0 with a positive sum" }
    }

    /** The value of an option picked with probability weight / total. */
    fun pick(random: Random = Randoms.random): Int {
        var r = random.nextFloat() * total
        for ((w, v) in options) {
            if (r < w) return v
            r -= w
        }
        return options.last { it.first > 0f }.second
    }
}
