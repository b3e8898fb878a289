/*
 * Runs the digging scene in a test village and checks its start, its end in rain, and the endings
 * it picks by chance and by mood. The last test uses runsUntil, which repeats the event and hands
 * back the commands of each run. A watch callback there tracks the lowest alpha of the hole's
 * "diging_add" effect.
 */
package village.scenes.b

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import skeleton.Actor
import village.TestVillage
import kotlin.math.min

class DiggingSceneTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    /**
     * The walk home that ends every run.
     */
    private val home = listOf("move(2)", "WaitBehavior", "Idle", "FinishBehavior")

    @Test
    fun spadeStandsAtTheSpotDigsAndGoesHome() {
        assertTrue(v.event("spade"))
        val scene = v.scene!!
        // flag 1: at node 36 or past node 20 at once, no walk from the house
        assertTrue(v.grandpa.isVisible())
        assertTrue(v.grandpa.getWorldX() == 1000f || v.grandpa.getWorldX() == 101f, "${v.grandpa.getWorldX()}")
        v.waitUntil(300f) { scene.isFinished }
        val cmds = v.commands()
        assertEquals(listOf("showSpade(false)", "action(1)", "beginLine", "digs(10)"), cmds.take(4))
        assertEquals(home, cmds.takeLast(4))
        assertFalse(v.grandpa.isVisible())
        // The props named shovel and chest must leave with the scene.
        assertTrue(v.part.container.children.none { it.name in listOf("shovel", "chest") }) // gone with the scene
        assertTrue(v.event("spade"))
    }

    @Test
    fun rainEndsTheLineDigging() {
        // the deep hole and the treasure run to their own end: rain is tried until lines are dug
        for (run in 0 until 30) {
            val from = v.commands().size
            // Rain goes on right after each start; a run without SpeakBehavior must have taken the
            // deep hole or the treasure, and it is retried with rain off.
            v.event("spade")
            val scene = v.scene!!
            v.host.setRain(true)
            v.waitUntil(200f) { scene.isFinished }
            val cmds = v.commands().drop(from)
            val i = cmds.indexOf("SpeakBehavior")
            if (i < 0) {
                assertTrue("digDeep" in cmds || "treasure" in cmds, "$cmds")
                v.host.setRain(false)
                continue
            }
            // Rain makes him speak, then play action 3 and show the spade.
            assertEquals(listOf("SpeakBehavior", "action(3)", "showSpade(true)"), cmds.subList(i, i + 3))
            assertTrue(scene.getElapsedTime() < 60f)
            return
        }
        error("no line digging in 30 runs")
    }

    @Test
    fun linesTreasureDeepHoleAndTheTimeLimitByChanceAndMood() {
        v.grandpa.mood.intensity = 0f
        var alpha = 1f
        // An absent effect counts as 1, so only a shown, fading effect lowers alpha.
        val watch = {
            val effect = v.part.container.getChildByName("diging_add") as? Actor
            alpha = min(alpha, effect?.getSpineObject()?.getAlpha() ?: 1f)
        }
        val timeLimit = listOf("action(3)", "showSpade(true)")
        // Up to 60 runs, until the deep hole, the treasure and the time-limit ending have all
        // appeared; the time-limit ending shows as action(3) and showSpade(true) just before the
        // last five commands.
        val runs = v.runsUntil("spade", 60, watch) { runs ->
            runs.any { "digDeep" in it } && runs.any { "treasure" in it } &&
                runs.any { it.dropLast(5).takeLast(2) == timeLimit }
        }
        for (run in runs.filter { "TurnBehavior" in it }) {
            // at mood level 0 every line ends in the sweat clip before the turn
            run.forEachIndexed { i, c -> if (c == "TurnBehavior") assertEquals("action(5)", run[i - 1]) }
        }
        // the hole's effect fades after the deep dig
        assertTrue(alpha < 0.5f, "$alpha")
        // At full mood, no run that turns may contain the sweat clip.
        v.grandpa.mood.intensity = 1f
        v.runsUntil("spade", 30) { runs -> runs.any { "TurnBehavior" in it } }.forEach { run ->
            assertFalse("action(5)" in run)
        }
    }
}
