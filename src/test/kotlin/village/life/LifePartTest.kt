/*
 * Drives a LifePart through its host's lifecycle and input: attach, pause, rain, detach, reattach
 * and dispose, the test-mode start order, key and event routines, and tap skin cycling. Each test
 * builds its own TestVillage, often unattached so it can set flags or wind first.
 */
package village.life

import app.DebugFlags
import o6.SpineEngine
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.pixi.InteractionEvent
import scripts.CompanionScript
import village.TestVillage
import village.life.dog.DogScript

class LifePartTest {
    private lateinit var v: TestVillage

    @AfterEach
    fun tearDown() {
        // Test mode is a global flag one test turns on, so it is cleared here before the next
        // test.
        DebugFlags.testMode = false
        v.close()
    }

    /**
     * Uses the alpha of track 1 on the tree's spine state as the measure of how far the wind leans
     * the tree.
     */
    private fun treeLean() = v.part.treeSpine!!.state.getCurrent(1).alpha

    private fun script(a: VillageActor) = (a.script as? ScriptBase)?.scriptName

    @Test
    fun partAttachesPausesDetachesAttachesAgainAndDisposesOnce() {
        v = TestVillage(attach = false)
        val part = v.part
        v.host.setWindSpeed(15f)
        // The wind is set before this, so the lean read after start shows that attach applies it.
        assertFalse(part.specialEvent("swim"), "a special event before attach")
        v.host.start(part)
        assertTrue(SpineEngine.runtime.bridge.isLive(part.spineManagerId))
        assertEquals(-1f, treeLean(), "the wind is applied once on attach")
        assertTrue(part.chickenFlock.isStarted)
        listOf("dog", "cow", "tractor", "grandma", "cat", "horse").forEach {
            assertTrue((part.container.getChildByName(it) as VillageActor).isStarted, it)
        }
        v.host.setPaused(true)
        assertFalse(part.spineCache.isPlaying)
        v.host.setPaused(false)
        assertTrue(part.spineCache.isPlaying)

        val well = (part.container.getChildByName("well_spn") as GlActor).content
        val grandpa = part.grandpaActor
        v.host.setRain(true)
        assertTrue(part.gameEvents.has("rain"))
        // Detach must dispose the actors but keep the well's spine, only unparented, and cancel
        // the queued rain event.
        v.host.detach()
        assertTrue(grandpa.isDisposed && part.dogActor.isDisposed && part.grandmaActor.isDisposed)
        assertNull(well.parent, "the spine is taken off its actor")
        assertFalse(well.isDisposed)
        assertFalse(part.gameEvents.has("rain"), "queued events are cancelled")
        assertTrue(part.doorController.isDetached)
        assertFalse(part.chickenFlock.isStarted)
        // A later wind change must leave the lean as it was, since detach removed the sky
        // listener.
        v.host.setWindSpeed(-9f)
        assertEquals(-1f, treeLean(), "no sky listener after detach")
        val skin = grandpa.spineObject.skeleton.skin
        part.grandpaCycleListener.onEvent(InteractionEvent(grandpa))
        assertEquals(skin, grandpa.spineObject.skeleton.skin, "a tap after detach does nothing")

        // Reattach builds a new grandpa but reuses the kept well spine, and applies the wind of -9
        // set while detached.
        v.host.attach()
        assertNotSame(grandpa, part.grandpaActor)
        assertSame(well, (part.container.getChildByName("well_spn") as GlActor).content)
        assertEquals(0.6125f * 81 / 137.8125f, treeLean(), 1e-6f)
        assertTrue(v.event("test_grandpa"))
        v.waitUntil(60f) { script(part.grandpaActor) == "grandpa_test" }

        val id = part.spineManagerId
        // Dispose frees the spine manager, zeroes its id, and a second dispose must throw.
        v.host.dispose()
        assertTrue(well.isDisposed && part.spineCache.isDisposed)
        assertFalse(SpineEngine.runtime.bridge.isLive(id))
        assertEquals(0L, part.spineManagerId)
        assertThrows<IllegalStateException> { part.dispose() }
    }

    /**
     * In test mode only three scripts start, grandpa_home first, then horse_life, then cat_life;
     * the dog, cow, grandma and chickens stay unstarted.
     */
    @Test
    fun testModeStartsTheHorseFirstAndTheCatAfterTheScenery() {
        v = TestVillage(attach = false)
        DebugFlags.testMode = true
        v.host.start(v.part)
        val part = v.part
        val started = v.lines.filter { it.startsWith("run script:") }
        assertEquals(listOf("run script: grandpa_home", "run script: horse_life", "run script: cat_life"), started)
        listOf(part.dogActor, part.cowActor, part.grandmaActor).forEach { assertFalse(it.isStarted, it.name) }
        assertFalse(part.chickenFlock.isStarted)
        assertTrue(part.catActor.isStarted && part.horseActor.isStarted)
    }

    @Test
    fun keysAndEventsRunTheirRoutinesAndRefuseMistakes() {
        v = TestVillage()
        val part = v.part
        // A key with action 1 is ignored: a second later the cat still runs its everyday script.
        v.host.keyEvent(31, action = 1)
        v.wait(1f)
        assertEquals("cat_life", script(part.catActor), "a key with action 1 does nothing")
        assertFalse(v.event("no_such_event"))
        // Key 8 starts scene_1 on the grandpa at once; key 9 must log a line that reads 2.
        v.host.keyEvent(8)
        assertEquals("scene_1", script(part.grandpaActor))
        v.host.keyEvent(9)
        assertTrue(v.lines.contains("2"))
        val names = mapOf(31 to part.catActor, 36 to part.horseActor, 51 to part.cowActor)
        // Keys 31, 36 and 51 start the cat, horse and cow tests; keys 32 and 41 must put the dog
        // and the grandma into their test states.
        names.keys.forEach { v.host.keyEvent(it) }
        v.host.keyEvent(32)
        v.host.keyEvent(41)
        v.wait(0.1f)
        names.values.forEach { assertEquals("${it.name}_test", script(it)) }
        assertEquals(DogScript.STATE_TEST, part.dogActor.dogScript!!.stateId())
        assertEquals(CompanionScript.ACTIVITY_TEST, part.grandmaActor.companion.activity)
        v.host.keyEvent(35)
        v.waitUntil(120f) { script(part.grandpaActor) == "grandpa_test" }
    }

    @Test
    fun tapsCycleTheSkinsAndWrapAround() {
        v = TestVillage()
        val part = v.part
        // Each tap is preceded by setting the hat attachment, and the check that the slot is empty
        // afterwards shows the tap resets the skeleton to its setup pose.
        fun taps(a: VillageActor, n: Int) = List(n) {
            a.spineObject.setAttachment("hat", "hat")
            v.host.tap(a)
            assertNull(a.spineObject.skeleton.findSlot("hat").attachmentName, "setup pose")
            a.spineObject.skeleton.skin
        }
        // The lists show wrap-around: the horse cycles four skins, the grandma three, the grandpa
        // six, each returning to its first.
        assertEquals(listOf("white", "grey", "brown", "black", "white"), taps(part.horseActor, 5))
        assertEquals(listOf("swim", "winter", "russian", "swim"), taps(part.grandmaActor, 4))
        assertEquals(listOf("naked_flowers", "naked_gray", "naked_strip", "normal", "winter", "holiday", "naked_flowers"),
            taps(part.grandpaActor, 7))
    }
}
