/*
 * Tests the snowman scene and the snowman it leaves in the part container. It checks the three
 * build stages, the build timestamp saved in the landscape settings, the snowman's idle tracks,
 * the rebuild with the flag, and keeping it when the flag is absent. The last test detaches and
 * reattaches the host, then makes new parts at later start times to see whether the snowman is
 * loaded again.
 */
package village.scenes.d

import app.grandpa.GrandpaSnowman
import landscape.Landscape
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import skeleton.Actor
import village.TestVillage
import yo.host.LandscapeHost

class SnowmanTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    /**
     * The container children named snowman_spn, cast to Actor.
     */
    private fun snowmen() = v.part.container.children.filter { it.name == "snowman_spn" }.map { it as Actor }

    @Test
    fun buildsTheSnowmanInThreeStagesAndLeavesItBlinkingAndTurningItsHead() {
        assertTrue(snowmen().isEmpty())
        v.runScene("snowman", 100f)
        assertEquals(listOf("waitAttachments", "action(part_1)", "action(part_2)", "action(part_3)", "move(2)"), v.cmds().take(5))
        assertEquals(listOf("snowman/part_1", "snowman/part_2", "snowman/part_3"), v.clips(0).filter { it.startsWith("snowman/") })
        assertFalse(v.grandpa.isVisible())
        // The timestamp lies after the default start time and no later than the model's current
        // time.
        val built = v.landscape.settings.getTimestamp("snowman_build_timestamp")
        assertTrue(built in Landscape.DEFAULT_START_TIME + 1..v.landscape.stage.model.time.value)
        val snowman = snowmen().single()
        assertTrue(snowman.isVisible())
        assertEquals("part_3", snowman.spineObject.state.getCurrent(0)?.animationName)
        // After 60 s, track 1 blinks and track 2 plays one of the head or bucket clips.
        v.wait(60f)
        assertEquals("eye/blink", snowman.spineObject.state.getCurrent(1)?.animationName)
        assertTrue(snowman.spineObject.state.getCurrent(2)?.animationName in listOf("head/to_left", "head/to_right", "bucket"))
        // a second snowman event (flag 2) builds it again
        v.runScene("snowman", 100f)
        assertTrue(snowman.isDisposed())
        assertEquals("part_3", snowmen().single().spineObject.state.getCurrent(0)?.animationName)
    }

    @Test
    fun withoutFlag2AnExistingSnowmanIsKept() {
        v.runScene("snowman", 100f)
        val snowman = snowmen().single()
        v.lines.clear()
        // Made with 1 and run directly, the script is finished at once and starts no build action.
        val keep = GrandpaSnowman(v.grandpa, v.grandpa.mood, 1)
        v.grandpa.runScript(keep)
        assertTrue(keep.isFinished)
        v.wait(2f)
        assertSame(snowman, snowmen().single())
        assertFalse(snowman.isDisposed())
        assertTrue(v.cmds().none { it.startsWith("action(") })
    }

    @Test
    fun theSnowmanComesBackWithinAWeekOnly() {
        v.runScene("snowman", 100f)
        val built = snowmen().single().let { it.worldX to it.worldZ }
        // Detaching removes the snowman; attaching brings it back at the same position.
        v.host.detach()
        assertTrue(snowmen().isEmpty())
        v.host.attach()
        assertEquals(built, snowmen().single().let { it.worldX to it.worldZ })
        v.host.dispose()
        // a new part within the week preloads it, past the week it does not
        for ((days, kept) in listOf(6L to true, 8L to false)) {
            v.landscape.setStartTime(Landscape.DEFAULT_START_TIME + days * 86_400_000L)
            val part = v.landscape.createLifePart()
            val host = LandscapeHost(v.landscape)
            host.start(part)
            // Both the part's snowmanSpine and the named container child have to agree with kept.
            assertEquals(kept, part.snowmanSpine != null)
            assertEquals(kept, part.container.getChildByName("snowman_spn") != null)
            host.dispose()
        }
    }
}
