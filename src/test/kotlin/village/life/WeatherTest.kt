/*
 * Drives a test village's host through wind, rain and season changes and checks what the landscape
 * part does with each. The wind test reads two spine tracks: track 1 of the part's tree spine for
 * the lean, and track 0 of the "tree_add_spn" actor for the storm clip, whose level and playback
 * speed follow from alphaOf. The rain test counts "rain" game events while the sunbathing scene
 * runs. The season test watches the landscape context, the chicken flock and the shadow color.
 */
package village.life

import event.EventController.GameEvent
import fc.LandscapeContextDelta
import math.Color4
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import village.TestVillage

class WeatherTest {
    private val v = TestVillage()
    private val part = v.part

    @AfterEach
    fun tearDown() = v.close()

    /**
     * A getter, so each use looks the actor up again in the part's container.
     */
    private val treeAdd get() = part.container.getChildByName("tree_add_spn") as GlActor

    private fun storm() = (treeAdd.content as SpineObject).state.getCurrent(0)

    /**
     * Expected lean strength grows with the square of the speed and reaches 1 at speed 15, since
     * 0.6125 * 15 * 15 is 137.8125; speed 3 gives 5.5125 / 137.8125 = 0.04.
     */
    private fun alphaOf(speed: Float) = minOf(0.6125f * speed * speed / 137.8125f, 1f)

    @Test
    fun windLeansTheTreeAndPlaysTheStormOfItsLevel() {
        // Pairs sit on either side of each storm boundary: 6.6 gives alpha about 0.19 and stays
        // calm, while 6.8 gives about 0.21; 8.6 and -8.7 split the first and second leaf storms,
        // and 12.2 and 12.3 split the second and third.
        val levels = listOf(
            3f to "", 6.6f to "", 6.8f to "autumn_storm_leaf", 8.6f to "autumn_storm_leaf",
            -8.7f to "autumn_storm_leaf2", -12.2f to "autumn_storm_leaf2", 12.3f to "autumn_storm_leaf3", 20f to "autumn_storm_leaf3"
        )
        for ((speed, name) in levels) {
            v.host.setWindSpeed(speed)
            val alpha = alphaOf(speed)
            // The lean runs against the wind's sign, so speed 3 expects -0.04 and speed -8.7 a
            // positive value.
            assertEquals(-Math.signum(speed) * alpha, part.treeSpine!!.state.getCurrent(1).alpha, 1e-5f, "lean at $speed")
            assertEquals(if (speed > 0) 1 else 2, treeAdd.direction, "direction at $speed")
            if (name == "") {
                assertEquals(SpineAnimationState.EMPTY, storm().animationName, "calm at $speed")
            } else {
                assertEquals(name, storm().animationName, "storm at $speed")
                assertTrue(storm().loop)
                // Playback speed maps alpha 0.2..1 onto 0.35..1.55; speed 20 has alpha 1 and
                // expects 1.55.
                assertEquals(((alpha - 0.2f) / 0.8f) * 1.2f + 0.35f, storm().timeScale, 1e-5f)
            }
        }
        val leaf3 = storm()
        // 14 is still in the third level, so the running entry must be kept.
        v.host.setWindSpeed(14f)
        assertSame(leaf3, storm(), "the same storm is not started again")

        v.host.setSeason("winter")
        assertEquals("winter_storm_snow3", storm().animationName)
        val snow = storm()
        // Calm keeps the entry but stops its loop and drops it to the base speed of 0.35, so the
        // clip runs out.
        v.host.setWindSpeed(1f)
        assertSame(snow, storm(), "calm lets the storm end on its own")
        assertFalse(snow.loop)
        assertEquals(0.35f, snow.timeScale, 1e-5f)
        v.host.setWindSpeed(13f)
        assertEquals("winter_storm_snow3", storm().animationName)
        assertNotSame(snow, storm(), "after calm the storm starts again")
    }

    @Test
    fun rainArrivesOnceEightSecondsLaterAndSendsTheSunbatherHome() {
        // Counts every "rain" event the part's game events deliver.
        var arrived = 0
        part.gameEvents.subscribe("rain", object : EventListener<GameEvent> {
            override fun onEvent(value: GameEvent) {
                arrived++
            }
        })
        assertTrue(v.event("sunbathe"))
        val scene = v.scene!!
        // Rain that lasts only 3 s must leave nothing queued, so no event ever arrives.
        v.wait(10f)
        v.host.setRain(true)
        v.wait(3f)
        v.host.setRain(false)
        assertFalse(part.gameEvents.has("rain"), "rain off removes the queued event")
        v.wait(10f)
        assertEquals(0, arrived)

        v.host.setRain(true)
        v.wait(4f)
        // A weather change during the rain must not restart the wait.
        part.landscape.stage.model.weather.onChange.dispatch(DeltaEvent("weather", "clouds"))
        // 4 + 3.9 = 7.9 s after the rain started there is still no event; the next 0.2 s crosses 8
        // s.
        v.wait(3.9f)
        assertEquals(0, arrived)
        assertFalse(scene.isFinished)
        v.wait(0.2f)
        assertEquals(1, arrived, "one event, 8 s after the rain started")
        v.waitUntil(40f) { scene.isFinished }
        assertEquals(1, arrived)
        assertFalse(v.grandpa.isVisible, "the grandpa went home")
        assertEquals("summer", part.stage.model.season.value, "the scene keeps the landscape's season")
    }

    @Test
    fun seasonChangesTheContextTheFlockAndTheShadow() {
        val deltas = ArrayList<LandscapeContextDelta>()
        part.landscape.context.onChange.add { d: DeltaEvent? -> deltas.add(d!!.delta as LandscapeContextDelta) }
        // The default shadow, checked again after the season returns from winter.
        val black = Color4(0f, 0f, 0f, 0.27450982f)
        assertEquals(black, part.getShadowColor())
        v.host.setSeason("winter")
        assertTrue(deltas.single().season)
        assertEquals("winter", part.landscape.context.state.season.value)
        assertTrue(part.chickenFlock.isInCoop)
        assertEquals(Color4(0f, 0f, 0.5019608f, 0.13725491f), part.getShadowColor())
        v.host.setSeason("spring")
        assertFalse(part.chickenFlock.isInCoop)
        assertEquals(black, part.getShadowColor())
        // One delta for each season change.
        assertEquals(2, deltas.size)
    }
}
