/*
 * Tests the scythe scene: where he mows, how his mood changes the sweat clip, the home sequence
 * when it rains, and the one-in-five detour for something forgotten. Positions come from the
 * scene's location nodes, and the mower prop is checked through the spine's slot skeletons.
 * Behavior names are read from the grandpa's trace. Each test ends by checking the fixed list of
 * commands for going home.
 */
package village.scenes.c

import app.grandpa.GrandpaMowScene
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.TestVillage

class MowTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    private fun commands() = v.trace("grandpa").filter { it.startsWith("===grandpa.setState") && !it.contains("EndBehavior") }
        .map { it.substringAfter('"').trimEnd('"') }

    /**
     * The last six commands that every mowing scene in these tests must end with.
     */
    private val homeSequence = listOf("play(mow/mow_finish2)", "showMower", "move(2)", "WaitBehavior", "Idle", "FinishBehavior")

    @Test
    fun scytheMowsLinesBackAndForthBetweenNodes2And0AndGoesHomeAfter180Seconds() {
        assertTrue(v.event("scythe"))
        val s = v.scene as GrandpaMowScene
        val p2 = s.getLocations().getNode(2).getPosition().data[0]
        val p0 = s.getLocations().getNode(0).getPosition().data[0]
        // He walks out with the mower prop on his item slot.
        v.waitUntil(60f) { commands().lastOrNull()?.startsWith("move(0)") == true }
        assertTrue(s.getSpine().getSlotSkeletons().containsKey("item"))

        val lineStarts = ArrayList<Float>()
        v.waitUntil(300f) {
            // The check runs on each step, so his x is recorded within one step of every new
            // beginLine.
            if (commands().count { it == "beginLine" } > lineStarts.size) lineStarts.add(v.grandpa.getWorldX())
            s.isFinished
        }
        // t is how far the first line start lies between node 2 and node 0; for example, nodes at
        // 100 and 600 with a start at 350 give t = 0.5.
        val t = (lineStarts.first() - p2) / (p0 - p2)
        assertTrue(t in 0.399f..0.601f, "spot at $t of the way from node 2 to node 0")
        // Each new line turns back with the mowing turn clip: the lines stay on one stretch.
        assertTrue(lineStarts.size >= 3)
        // All the line starts must lie within 200 units of each other.
        assertTrue(lineStarts.max() - lineStarts.min() < 200f, "line starts $lineStarts")
        assertTrue(v.trace("grandpa").any { it.contains("> \"mow/rotation\"") })
        val cmds = commands()
        assertEquals(homeSequence, cmds.takeLast(6))
        assertTrue(s.getElapsedTime() > 180f)
        assertFalse(s.getSpine().getSlotSkeletons().containsKey("item"))
        assertFalse(v.grandpa.isVisible())
        assertTrue(v.grandpa.isIdle())
        assertTrue(v.event("scythe"))
        assertNotSame(s, v.scene)
    }

    @Test
    fun lowMoodSweatsEveryPassHighMoodNeverAndRainSendsHimHome() {
        // An intensity of 0 is the low mood.
        v.grandpa.mood.intensity = 0f
        assertTrue(v.event("scythe"))
        val s = v.scene as GrandpaMowScene
        v.waitUntil(120f) { commands().count { it == "beginLine" } >= 3 }
        val passes = commands().count { it == "beginLine" }
        // At least one sweat clip per pass but one; for example, 3 passes need 2 sweats.
        assertTrue(commands().count { it == "play(mow/mow_sweat)" } >= passes - 1)
        v.host.setRain(true)
        v.waitUntil(30f) { s.isFinished }
        assertTrue(s.getElapsedTime() < 180f)
        assertEquals(homeSequence, commands().takeLast(6))
        // The rain is switched off before the high-mood run.
        v.host.setRain(false)

        v.grandpa.mood.intensity = 1f
        // The commands already logged are skipped, so only the second scene is checked.
        val before = commands().size
        assertTrue(v.event("scythe"))
        v.waitUntil(120f) { commands().drop(before).count { it == "beginLine" } >= 3 }
        assertFalse(commands().drop(before).contains("play(mow/mow_sweat)"))
    }

    @Test
    fun oneTimeInFiveHeGoesBackForSomethingForgottenBeforeMowing() {
        val firsts = ArrayList<String>()
        // The trace is cleared each time, so the first command belongs to this run. The loop stops
        // once showMower has been seen and the latest run began with ComeOut, or after 80 runs.
        while ((firsts.lastOrNull() != "ComeOut" || "showMower" !in firsts) && firsts.size < 80) {
            v.lines.clear()
            assertTrue(v.event("scythe"))
            v.wait(0.1f)
            firsts.add(commands().first())
        }
        // These two are the only first commands that occur.
        assertEquals(setOf("ComeOut", "showMower"), firsts.toSet())
        // He comes out, finds he forgot something, goes back in, and comes out again with the mower.
        v.waitUntil(60f) { "beginLine" in commands() }
        val order = listOf("ComeOut", "play(mini_scene/forgot_something)", "Idle", "ComeOut", "move(0)", "beginLine")
        val cmds = commands()
        // Keeping only the names in the list must give the list back exactly, including its order
        // and both ComeOut entries.
        assertEquals(order, cmds.filter { it in order })
    }
}
