// Stand-in for the host: helpers for the 1/2 direction codes (1 = facing left, -x; 2 = facing right, +x).
package app.util

object IntCounter {
    /** 1 -> 2, 2 -> 1; any other value is returned unchanged. */
    fun flip(direction: Int): Int = when (direction) {
        1 -> 2
        2 -> 1
        else -> direction
    }

    fun opposite(direction: Int): Int = flip(direction)

    /** 1 -> -1, 2 -> +1, anything else 0. */
    fun sign(direction: Int): Int = when (direction) {
        1 -> -1
        2 -> 1
        else -> 0
    }
}
