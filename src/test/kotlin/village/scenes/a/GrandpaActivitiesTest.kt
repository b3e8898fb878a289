/*
 * Checks the grandpa's single-clip activities, his mowing speed, the sleigh's place and head
 * clips, the scene-1 mini actions, and the node test routine in a test village. Most checks read
 * states(), the grandpa's setState commands from the log after a given line, without the idle
 * EndBehavior. clip() reads track 0 of a spine object. Tests that start several scenes in one
 * village first take the log size, so each pass sees only its own commands.
 */
package village.scenes.a

import app.grandpa.GrandpaActionScene
import app.grandpa.GrandpaAnimationScene
import app.grandpa.Scene1Script
import moods.MoodAnims
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineObject
import village.TestVillage
import kotlin.math.abs

class GrandpaActivitiesTest {
    private val village = TestVillage().also { it.wait(1f) }
    private val grandpa = village.grandpa

    @AfterEach
    fun tearDown() = village.close()

    private fun states(from: Int = 0) = village.lines.drop(from).filter { it.startsWith("===grandpa.setState") && !it.endsWith("\"EndBehavior\"") }
        .map { it.substringAfter("setState ").trim('"') }

    /**
     * Defaults to the grandpa's own spine object; the scene-1 test passes the door's.
     */
    private fun clip(obj: SpineObject = grandpa.getSpineObject()) = obj.getState().getCurrent(0)

    @Test
    fun aSpeedDividerSlowsHisMowing() {
        // how far he mows in 1 s once the first line has begun
        fun mowed(v: TestVillage): Float {
            // Takes any village, so the same measure runs on the normal and the slowed grandpa.
            assertTrue(v.event("scythe"))
            v.waitUntil(60f) { v.lines.any { it.startsWith("===grandpa.setState \"mows(") } }
            // The half second lets him get going before the measured second.
            v.wait(0.5f)
            val x = v.grandpa.getWorldX()
            v.wait(1f)
            return abs(v.grandpa.getWorldX() - x)
        }
        val full = mowed(village)
        village.close()
        // The slowed grandpa gets his own village, which is closed right after its measure.
        val slow = TestVillage().also { it.grandpa.setSpeedDivider(2f) }
        val half = mowed(slow)
        slow.close()
        // Divider 2 must halve the distance, within 5% of the full distance: 40 units full expects
        // 20 ± 2.
        assertEquals(full / 2f, half, full * 0.05f)
    }

    @Test
    fun eachActivityPlaysItsClipAndGoesHome() {
        // "sleigh " with a trailing space is a second, distinct map key, so the sleigh runs twice;
        // the trim below turns it back into the event name. The "tamburin" event plays the
        // "tambourine" clip.
        val clips = mapOf(
            "sleigh" to "sleigh", "ski" to "ski", "skating" to "skating", "yoga" to "yoga", "workout" to "workout",
            "thinking" to "thinking", "tamburin" to "tambourine", "guitar" to "guitar", "balalayka" to "balalayka",
            "book" to "book", "tree" to "tree", "bucket" to "bucket", "turns" to "turns", "pig_chase" to "pig_chase", "sleigh " to "sleigh"
        )
        for ((event, clip) in clips) {
            val from = village.lines.size
            assertTrue(village.event(event.trim()), event)
            val s = village.scene as GrandpaAnimationScene
            village.waitUntil(60f) { s.isFinished }
            // Every activity plays its idle clip, then walks to node 2 and ends the same way.
            assertEquals(listOf("play($clip/idle)", "move(2)", "WaitBehavior", "Idle", "FinishBehavior"), states(from), event)
            assertFalse(grandpa.isVisible(), event)
        }
    }

    @Test
    fun theSleighStandsAheadOfTheDoorAndHoldsItsHeadClips() {
        assertTrue(village.event("sleigh"))
        val s = village.scene!!
        village.waitUntil(5f) { clip()?.getAnimationName() == "sleigh/idle" }
        val door = s.pathMap.getNode(2).getPosition()
        // He stands 50 to 150 units from the door in x, on the door's own z.
        assertTrue(abs(grandpa.getWorldX() - door.data[0]) in 50f..150f)
        assertEquals(door.data[1], grandpa.getWorldZ(), 0.01f)
        // In the sleigh scene the head clip at names[1] lasts 7 to 14 and the one at names[2]
        // lasts 1; the ski scene below gives names[1] 1, so the longer time belongs to the sleigh.
        assertTrue(s.getHeadAnimDuration(MoodAnims.names[1]) in 7f..14f)
        assertEquals(1f, s.getHeadAnimDuration(MoodAnims.names[2]))
        village.waitUntil(60f) { s.isFinished }
        assertTrue(village.event("ski"))
        assertEquals(1f, village.scene!!.getHeadAnimDuration(MoodAnims.names[1]))
    }

    @Test
    fun scene1RunsTheMiniActionsFromTheEventAndKey8() {
        // The door's spine object plays each mini action's door clip.
        val door = (village.part.container.getChildByName("door_spn") as skeleton.Actor).getSpineObject()
        val flock = village.part.chickenFlock
        // Starts scene 1 once by the "1" event and once by key 8; the key's lambda returns true to
        // match the event's result.
        for (start in listOf({ village.event("1") }, { village.host.keyEvent(8); true })) {
            val from = village.lines.size
            assertTrue(start())
            val script = grandpa.script as Scene1Script
            // Each action is paired with the door clip it must play.
            for ((action, doorClip) in listOf("fist" to "shake one's fist", "peepOut" to "peep_out", "peepOutCandle" to "peep_out_candle", "gun" to "go out with a gun")) {
                village.waitUntil(10f) { states(from).lastOrNull() == action }
                assertEquals(doorClip, clip(door)?.getAnimationName())
                if (action == "peepOutCandle") { // the candle light flickers over him
                    // Reads the flame slot's color transform values, or null when none is set.
                    val flame = { grandpa.getSpineObject().getSkeleton().findSlot("flame").getColorTransform()?.values?.toList() }
                    village.wait(0.3f)
                    val first = flame()
                    village.wait(0.1f)
                    assertNotNull(first)
                    // Two reads 0.1 s apart must differ, so the light keeps changing while he
                    // holds the candle.
                    assertNotEquals(first, flame())
                }
                // Steps the host 33 at a time until the log moves past this action; at that point
                // the door must already be idle.
                while (states(from).lastOrNull() == action) village.host.advance(33) // the next action starts at once
                assertEquals("idle", clip(door)?.getAnimationName())
            }
            // After the candle action, the transform is cleared.
            assertNull(grandpa.getSpineObject().getSkeleton().findSlot("flame").getColorTransform())
            // Feeding: he walks to node 20 and feeds the flock at 15% of his clip.
            val fed = flock.feedCount
            village.waitUntil(60f) { clip()?.getAnimationName() == "feed_chicken" }
            // Until track time 0.14, the flock's feed count must not change.
            while (clip()!!.getTrackTime() < 0.14f) {
                assertEquals(fed, flock.feedCount)
                village.host.advance(33)
            }
            village.wait(0.1f)
            assertTrue(flock.feedCount > fed)
            village.waitUntil(120f) { script.isFinished }
            val states = states(from)
            // He walks to node 20 before feeding, and his last move to node 2 comes after it.
            assertTrue(states.indexOf("move(20)") in 0 until states.indexOf("feedChicken"))
            assertTrue(states.lastIndexOf("move(2)") > states.indexOf("feedChicken"))
            assertFalse(grandpa.isVisible())
            assertTrue(village.scene !is GrandpaActionScene)
        }
    }

    @Test
    fun scene1CutShortEndsTheActionItRuns() {
        // Key 8 starts scene 1, and pressing it again 4 s later cuts it short.
        village.host.keyEvent(8)
        village.wait(4f)
        village.host.keyEvent(8)
        val lines = village.lines.filter { it.endsWith("script: grandpa_single_action") }
        // Every logged run of grandpa_single_action needs a matching finish, including the action
        // that was running at the cut.
        assertEquals(lines.count { it.startsWith("run") }, lines.count { it.startsWith("finish") })
    }

    @Test
    fun theTestRoutineWalksTheGrandpaNodesFromTheEventAndKey35() {
        for (start in listOf({ village.event("test_grandpa") }, { village.host.keyEvent(35); true })) {
            val from = village.lines.size
            start()
            // The 0.1 s lets the key-started scene exist before it is read.
            village.wait(0.1f)
            val s = village.scene!!
            village.waitUntil(300f) { s.isFinished }
            val moves = states(from).filter { it.startsWith("move(") }
            // He visits each of the part's grandpaIndices in order, then node 2.
            assertEquals((village.part.grandpaIndices + 2).map { "move($it)" }, moves)
            assertFalse(grandpa.isVisible())
        }
    }
}
