/*
 * Runs the bench scene in a test village and checks its commands, its length, its feeding and the
 * next start.
 */
package village.scenes.b

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.TestVillage

class BenchSceneTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    @Test
    fun benchSitsFeedsAndIdlesUntilTheTimeLimitThenGoesHome() {
        val scene = v.runScene("bench")
        val cmds = v.commands()
        // ResetBehavior is dropped before the first four commands are compared.
        assertEquals(listOf("ComeOut", "move(34)", "sit", "action(3)"), cmds.filter { it != "ResetBehavior" }.take(4))
        assertTrue(scene.getElapsedTime() in 120f..130f, "${scene.getElapsedTime()}")
        assertEquals(listOf("getup", "move(2)", "WaitBehavior", "Idle", "FinishBehavior"), cmds.takeLast(5))
        // the weighted picker chooses every idle, and each feeding clip feeds the flock once
        assertTrue(cmds.containsAll(listOf("action(1)", "action(2)", "action(3)")))
        // Each feeding action logs exactly one feed of the flock at node 34.
        assertEquals(cmds.count { it == "action(3)" }, v.lines.count { it == "ChickenFlock.feed(34)" })
        assertFalse(v.grandpa.isVisible())
        assertTrue(v.event("bench"))
        // A new event makes a new scene instead of reusing the one that ended.
        assertNotSame(scene, v.scene)
        assertFalse(v.scene!!.isFinished)
    }

    @Test
    fun rainGetsHimUpAtOnce() {
        val scene = v.endInRain("bench")
        assertFalse(v.grandpa.isVisible())
    }
}
