/*
 * Tests the sunbathe scene: its time limit and the rules for moving from pose to pose, the early
 * end in rain, and where his spot is placed. The spot test starts the event 30 times and sorts
 * each position into one of two node-to-node segments or a fixed spot next to node 0, then checks
 * that all three cases occurred.
 */
package village.scenes.d

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.TestVillage

class SunbatheTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    @Test
    fun liesDownLoopsPosesUntilTheTimeLimitThenGoesHome() {
        // Runs the scene with a 200 s cap and returns it.
        val scene = v.runScene("sunbathe", 200f)
        assertTrue(scene.getElapsedTime() in 120f..130f, "${scene.getElapsedTime()}")
        assertEquals(listOf("move(2)", "WaitBehavior", "Idle", "FinishBehavior"), v.cmds().takeLast(4))
        assertFalse(v.grandpa.isVisible())
        val poses = v.clips(0).filter { it.startsWith("sunbathe/") }
        assertEquals("sunbathe/start", poses.first())
        assertEquals("sunbathe/end", poses.last())
        assertTrue(poses.containsAll(listOf("sunbathe/idle", "sunbathe/idle2", "sunbathe/rotation", "sunbathe/idle_stomach", "sunbathe/rotation2")))
        // on the stomach he stays there or rolls back; on the back he idles or rolls over
        val stomach = setOf("sunbathe/rotation", "sunbathe/idle_stomach")
        // From a stomach pose, the next pose can only be idle_stomach or rotation2; from any other
        // pose it can be idle, idle2, rotation or end.
        poses.zipWithNext().forEach { (a, b) ->
            val allowed = if (a in stomach) stomach - "sunbathe/rotation" + "sunbathe/rotation2"
            else setOf("sunbathe/idle", "sunbathe/idle2", "sunbathe/rotation", "sunbathe/end")
            assertTrue(b in allowed, "$a > $b")
        }
        assertTrue(v.event("sunbathe"))
        assertNotSame(scene, v.scene)
    }

    @Test
    fun rainSendsHimHomeEarly() {
        v.event("sunbathe")
        val scene = v.scene!!
        v.wait(10f)
        v.host.setRain(true)
        v.waitUntil(60f) { scene.isFinished }
        // Rain after 10 s ends the scene before 30 s, and the end clip is played on the way.
        assertTrue(scene.getElapsedTime() < 30f, "${scene.getElapsedTime()}")
        assertTrue("play(sunbathe/end)" in v.cmds())
        assertFalse(v.grandpa.isVisible())
    }

    @Test
    fun theSpotLies40To60PercentAlongAPathSegment() {
        // The first event is only there to read the location nodes.
        v.event("sunbathe")
        val nodes = v.scene!!.getLocations()
        fun p(n: Int) = nodes.getNode(n).getPosition().data
        val seen = HashSet<Int>()
        repeat(30) {
            v.event("sunbathe")
            val x = v.grandpa.getWorldX()
            val z = v.grandpa.getWorldZ()
            // node 0 towards 2, node 1 towards 3, or the fixed spot in front of node 0
            val case = listOf(0 to 2, 1 to 3).indexOfFirst { (a, b) ->
                val f = (x - p(a)[0]) / (p(b)[0] - p(a)[0])
                f in 0.4f..0.6f && Math.abs(z - (p(a)[1] + f * (p(b)[1] - p(a)[1]))) < 0.01f
            }.takeIf { it >= 0 } ?: 2
            if (case == 2) {
                // Case 2 places him 20 to 30 units past node 0 on x and exactly 100 past it on z.
                assertTrue(x - p(0)[0] in 20f..30f && z - p(0)[1] == 100f, "spot $x,$z")
            }
            seen.add(case)
        }
        // All three cases have to occur within the 30 runs.
        assertEquals(setOf(0, 1, 2), seen)
    }
}
