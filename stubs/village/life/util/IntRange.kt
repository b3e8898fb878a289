// Stand-in for the host: an inclusive integer range (min..max) for the random helpers.
package village.life.util

class IntRange(val min: Int, val max: Int) {
    init {
        require(min <= max) { "min $min > max $max" }
    }

    operator fun contains(v: Int) = v in min..max

    override fun toString() = "IntRange($min, $max)"
}
