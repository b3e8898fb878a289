package village.life

/**
 * The scenery's current idle clip for the season of the landscape ("<season>/idle").
 */
class AnimationHelper(private val landscape: VillageLandscape) {
    private var current = ""

    fun refresh(): String {
        // A season of "winter" gives "winter/idle".
        current = landscape.context.state.season.value + "/idle"
        return current
    }

    fun getCurrent(): String {
        // "" means not yet read. The value is then kept until refresh(), so a season change shows
        // only after refresh() is called.
        if (current == "") refresh()
        return current
    }
}
