package village.life

/**
 * The village's regional setting: which side of the world the village lies on (WEST gives the
 * American costumes).
 */
class Weather(var direction: Direction = Direction.EAST) {
    /**
     * EAST is the default here and in VillageLandscape.
     */
    enum class Direction { EAST, WEST }
}
