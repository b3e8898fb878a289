package village.life

/**
 * The village's regional setting: which side of the world the village lies on (WEST gives the
 * American costumes) and the wind that side usually brings.
 */
class Weather(var direction: Direction = Direction.EAST) {
    enum class Direction { EAST, WEST }

    /**
     * +1 when the usual wind blows towards positive x, -1 otherwise.
     */
    val windSign: Float
        get() = if (direction == Direction.WEST) 1f else -1f
}
