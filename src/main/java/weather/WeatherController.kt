/*
 * Mirrors the attached stage's rain state into isRaining, re-read on each weather change, while
 * windSpeed reads the landscape context live on every access.
 */
package weather

import landscape.LandscapeStage
import rs.core.event.DeltaEvent
import rs.core.log
import village.life.LifePart

/**
 * Follows the stage's weather for the village: whether it rains and the wind, read from the
 * landscape context.
 */
class WeatherController(private val part: LifePart) {
    private var stage: LandscapeStage? = null

    var isRaining = false
        private set

    val windSpeed: Float
        get() = part.landscape.context.windSpeed

    fun attach(stage: LandscapeStage) {
        // Detaching first drops the listener from any earlier stage, so attaching twice leaves one
        // subscription.
        detach()
        this.stage = stage
        stage.model.weather.onChange.add(::onWeatherChange)
        onWeatherChange(null)
    }

    fun detach() {
        val s = stage ?: return
        s.model.weather.onChange.remove(::onWeatherChange)
        stage = null
    }

    private fun onWeatherChange(e: DeltaEvent?) {
        val s = stage ?: return
        val raining = s.model.weather.current.rain.isActive()
        // Only a real change updates the flag and logs, so repeated events with unchanged rain
        // stay silent.
        if (raining != isRaining) {
            isRaining = raining
            log("WeatherController: rain " + if (raining) "on" else "off")
        }
    }
}
