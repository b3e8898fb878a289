package fh

import landscape.LandscapeStage
import skeleton.Actor

/**
 * The bench in front of the house (node 34): two seats; the first actor to ask gets the left
 * one, the next the right one. Seat x is an offset from the bench node.
 */
class BenchController(private val stage: LandscapeStage) {
    private val seats = arrayOfNulls<String>(2)

    fun getSeatX(actor: Actor): Float {
        // A null name becomes "", so all nameless actors share one seat.
        val name = actor.getName() ?: ""
        var i = seats.indexOf(name)
        if (i < 0) {
            i = seats.indexOfFirst { it == null }
            // With both seats held by others, the right seat is handed over and its holder's name
            // is overwritten.
            if (i < 0) i = 1
            seats[i] = name
        }
        return SEAT_X[i]
    }

    companion object {
        /**
         * Offsets from the bench node: left -25, right +25.
         */
        val SEAT_X = floatArrayOf(-25f, 25f)
    }
}
