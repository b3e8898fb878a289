package village.life

/**
 * The time of day in the village, read from the stage model's GMT time.
 */
class DayController(private val part: LifePart) {
    /**
     * Hour of the day, 0..23.
     */
    fun getHour(): Int {
        val t = part.stage.model.time.value
        // Milliseconds to hours: t = 90 000 000 is hour 25, which gives 1.
        return ((t / 3600000L) % 24L).toInt()
    }

    fun isNight(): Boolean {
        val h = getHour()
        // Night runs from 22:00 to 05:59.
        return h < 6 || h >= 22
    }
}
