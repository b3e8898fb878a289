/*
 * Tests the patty-cake scene, which needs the grandma: the two facing each other, his clap track
 * matching her clips, waiting while she is busy, cutting the game short, and the flag that picks
 * between appearing at the spot and walking there. Timing checks compare the positions of lines in
 * the shared trace. Commands come from v.cmds and clips from v.clips.
 */
package village.scenes.d

import app.grandpa.GrandpaPattyCake
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripts.CompanionScript
import village.TestVillage

class PattyCakeTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    @Test
    fun playsPattyCakeWithGrandmaThenGoesHomeAndStaysVisible() {
        assertTrue(v.event("patty_cake"))
        val scene = v.scene as GrandpaPattyCake
        val grandma = v.part.grandmaActor
        // Waits until her track 0 plays patty_cake/start.
        v.waitUntil(60f) { grandma.companion.trackAnims[0] == "patty_cake/start" }
        // she stands beside him and they face each other
        assertTrue(grandma.getWorldX() > v.grandpa.getWorldX())
        // She stands at larger x than he does; her direction is 1 and his is 2.
        assertEquals(1, grandma.getDirection())
        assertEquals(2, v.grandpa.getDirection())
        v.waitUntil(200f) { scene.isFinished }
        assertTrue(scene.isHandedOver())
        // Track 1 of his clips only ever plays patty_cake/default.
        assertEquals(listOf("patty_cake/default"), v.clips(1))
        // he claps from her first clip of the game to her last
        fun at(text: String) = v.lines.indexOfFirst { it.contains(text) }
        // The trace indices of her track 0 changes.
        val herClips = v.lines.withIndex().filter { it.value.contains("grandma: tr0:") }.map { it.index }
        val start = at("> \"patty_cake/start\"")
        val end = at("> \"patty_cake/end\"")
        // His track 1 clip starts after her start line and before her next clip change, and stops
        // after her end line and before her next change.
        assertTrue(at("grandpa: tr1: \"\" > \"patty_cake/default\"") in start until herClips.first { it > start })
        assertTrue(at("grandpa: tr1: \"patty_cake/default\" > \"\"") in end until herClips.first { it > end })
        assertEquals(listOf("patty_cake/start", "patty_cake/default"), v.clips(0, "grandma").filter { it.startsWith("patty") }.take(2))
        assertTrue("patty_cake/end" in v.clips(0, "grandma"))
        assertEquals(listOf("move(9)", "move(2)", "WaitBehavior", "LeaveBehavior", "FinishBehavior"), v.cmds().takeLast(5))
        // he walks home to the door and stays standing there
        assertTrue(v.grandpa.isVisible())
        // He ends standing at exactly x 0, z 400.
        assertEquals(0f, v.grandpa.getWorldX())
        assertEquals(400f, v.grandpa.getWorldZ())
        v.wait(1f)
        assertTrue(v.event("patty_cake"))
        assertNotSame(scene, v.scene)
        // The new scene is still running.
        assertFalse(v.scene!!.isFinished)
    }

    @Test
    fun scratchesHeadWhileGrandmaIsBusyAndWaitsUntilGrandpaIsFree() {
        // The grandma event runs first, so for 5 s he only scratches his head and the scene is not
        // handed over.
        v.event("grandma")
        v.event("patty_cake")
        val scene = v.scene as GrandpaPattyCake
        v.wait(5f)
        assertFalse(scene.isHandedOver())
        assertTrue(v.cmds().all { it == "play(mini_scene/scratch_head)" })
        v.waitUntil(300f) { scene.isFinished }
        assertTrue(scene.isHandedOver())
        v.wait(1f)
        v.event("sunbathe")
        val sunbathe = v.scene!!
        // The patty-cake event does not replace the running sunbathe scene; the test waits until a
        // patty-cake scene replaces it, by which time sunbathe has finished.
        v.event("patty_cake")
        assertTrue(v.scene === sunbathe)
        v.waitUntil(200f) { v.scene is GrandpaPattyCake }
        assertTrue(sunbathe.isFinished)
    }

    @Test
    fun cuttingTheGameShortSendsHerHome() {
        assertTrue(v.event("patty_cake"))
        val grandma = v.part.grandmaActor
        v.waitUntil(60f) { grandma.companion.trackAnims[0] == "patty_cake/default" }
        assertTrue(v.event("guitar"))
        // from marks where the trace stood when the guitar event cut the game.
        val from = v.lines.size
        v.waitUntil(60f) { grandma.companion.activity == CompanionScript.ACTIVITY_HOME }
        // After the cut she plays no more patty_cake clip on track 0 and ends up hidden.
        assertTrue(v.lines.drop(from).none { it.contains("grandma: tr0:") && it.contains("> \"patty_cake/") })
        assertFalse(grandma.isVisible)
    }

    @Test
    fun flag1StartsAtTheSpotElseHeWalksThereFromTheHouse() {
        // The event puts him straight at x 150, z 530, with no ComeOut.
        v.event("patty_cake")
        val spawned = v.scene!!
        assertEquals(150f, v.grandpa.getWorldX())
        assertEquals(530f, v.grandpa.getWorldZ())
        assertFalse("ComeOut" in v.cmds())
        v.waitUntil(200f) { spawned.isFinished }
        v.wait(1f)
        v.lines.clear()
        // A scene made with 0 and run directly walks with move(9) and move(0), then idles, and is
        // handed over near x 125, z 530, within 0.5.
        val walking = GrandpaPattyCake(v.grandpa, 0)
        v.grandpa.runScript(walking)
        v.waitUntil(100f) { walking.isHandedOver() }
        assertEquals(listOf("move(9)", "move(0)", "IdleBehavior"), v.cmds().take(3))
        assertEquals(125f, v.grandpa.getWorldX(), 0.5f)
        assertEquals(530f, v.grandpa.getWorldZ(), 0.5f)
        v.waitUntil(200f) { walking.isFinished }
    }
}
