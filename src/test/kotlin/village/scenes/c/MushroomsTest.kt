/*
 * Tests the mushroom scene: the start at node 36 with the basket, the time limit and exit
 * commands, the walking rule while he picks, and the early end in rain. The walking test samples
 * his x on each simulated step and compares the change with the scene's direction during move
 * commands. Commands come from the grandpa's trace.
 */
package village.scenes.c

import app.grandpa.GrandpaMushrooms
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.TestVillage

class MushroomsTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    private fun commands() = v.trace("grandpa").filter { it.startsWith("===grandpa.setState") && !it.contains("EndBehavior") }
        .map { it.substringAfter('"').trimEnd('"') }

    /**
     * The last four commands of any mushroom scene here.
     */
    private val exit = listOf("move(2)", "WaitBehavior", "LeaveBehavior", "FinishBehavior")

    @Test
    fun mushroomStartsAtNode36WithTheBasketPicksAndGoesHomeAfter120Seconds() {
        assertTrue(v.event("mushroom"))
        val s = v.scene as GrandpaMushrooms
        v.wait(0.1f)
        val spot = s.getLocations().getNode(36).getPosition()
        assertTrue(v.grandpa.isVisible())
        // After 0.1 s he stands at node 36, within 5 units on x and 0.1 on z.
        assertEquals(spot.data[0], v.grandpa.getWorldX(), 5f)
        assertEquals(spot.data[1], v.grandpa.getWorldZ(), 0.1f)
        assertTrue(s.getSpine().getSlotSkeletons().containsKey("hand_left"))
        v.waitUntil(300f) { s.isFinished }
        // The scene has to end between 120 s and 160 s.
        assertTrue(s.getElapsedTime() in 120f..160f)
        assertTrue(commands().any { it.startsWith("play(pluck_the_mushroom/") })
        assertEquals(exit, commands().takeLast(4))
        assertTrue(v.trace("grandpa").any { it.contains("> \"home_in\"") })
        assertFalse(s.getSpine().getSlotSkeletons().containsKey("hand_left"))
        assertFalse(v.grandpa.isVisible())
        assertTrue(v.grandpa.isIdle())
        assertTrue(v.event("mushroom"))
        assertNotSame(s, v.scene)
    }

    @Test
    fun heWalksOnPickingTurnsBackWhenTheSpotIsBehindOrTooFarAndRainSendsHimHome() {
        assertTrue(v.event("mushroom"))
        val s = v.scene as GrandpaMushrooms
        val spotX = s.getLocations().getNode(36).getPosition().data[0]
        var minX = spotX
        var maxX = spotX
        var stepsForward = 0
        var lastX = spotX
        v.waitUntil(300f) {
            val x = v.grandpa.getWorldX()
            // The walk home counts once move(2) is the latest command or the scene has ended;
            // returning it stops the loop there, so the walk home is not sampled.
            val home = commands().lastOrNull() == "move(2)" || s.isFinished
            // direction 1 faces -x, 2 faces +x: he walks the way he faces.
            if (!home && s.cmdType.simpleName == "MoveBehavior" && x != lastX) {
                assertEquals(if (s.direction == 1) -1f else 1f, Math.signum(x - lastX))
                stepsForward++
            }
            // lastX is updated on every sample, including those that are not counted.
            lastX = x
            minX = minOf(minX, x)
            maxX = maxOf(maxX, x)
            home
        }
        assertTrue(stepsForward > 0)
        // He picks his way more than 400 units off the spot, but never beyond 700 of it, and
        // never more than one step past it on the other side.
        assertTrue(minX < spotX - 400f && minX >= spotX - 760f, "min x $minX")
        assertTrue(maxX <= spotX + 60f, "max x $maxX")
        assertTrue(commands().count { it == "TurnBehavior" } >= 1)
        // He turns to rotation/0 from either pick clip.
        assertTrue(v.trace("grandpa").any { it.contains("\"pluck_the_mushroom/pluck_the_mushroom\" > \"rotation/0\"") || it.contains("\"pluck_the_mushroom/it_seemed\" > \"rotation/0\"") })
        assertTrue(listOf("play(pluck_the_mushroom/it_seemed)", "play(pluck_the_mushroom/pluck_the_mushroom)").all { it in commands() })
        v.waitUntil(60f) { s.isFinished }

        assertTrue(v.event("mushroom"))
        val rainy = v.scene as GrandpaMushrooms
        // The second scene gets rain after 10 s and has to finish in under 60 s.
        v.wait(10f)
        v.host.setRain(true)
        v.waitUntil(40f) { rainy.isFinished }
        assertTrue(rainy.getElapsedTime() < 60f)
        assertEquals(exit, commands().takeLast(4))
    }
}
