// Stand-in for the host: what changed in a landscape-context change.
package fc

class LandscapeContextDelta(
    var all: Boolean = false,
    var season: Boolean = false,
    var wind: Boolean = false,
    var light: Boolean = false,
) {
    override fun toString() = "LandscapeContextDelta(all=$all, season=$season, wind=$wind, light=$light)"
}
