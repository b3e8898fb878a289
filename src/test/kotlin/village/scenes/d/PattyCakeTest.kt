package village.scenes.d

import app.grandpa.GrandpaPattyCake
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.TestVillage

class PattyCakeTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    @Test
    fun playsPattyCakeWithGrandmaThenGoesHomeAndStaysVisible() {
        val scene = v.runScene("patty_cake", 200f) as GrandpaPattyCake
        assertTrue(scene.isAm())
        assertEquals(listOf("patty_cake/default"), v.clips(1))
        assertEquals(listOf("patty_cake/start", "patty_cake/default"), v.clips(0, "grandma").filter { it.startsWith("patty") }.take(2))
        assertTrue("patty_cake/end" in v.clips(0, "grandma"))
        assertEquals(listOf("move(9)", "move(2)", "WaitBehavior", "LeaveBehavior", "FinishBehavior"), v.cmds().takeLast(5))
        // he walks home to the door and stays standing there
        assertTrue(v.grandpa.isVisible())
        assertEquals(0f, v.grandpa.getWorldX())
        assertEquals(400f, v.grandpa.getWorldZ())
        v.wait(1f)
        assertTrue(v.event("patty_cake"))
        assertNotSame(scene, v.scene)
        assertFalse(v.scene!!.isFinished)
    }

    @Test
    fun scratchesHeadWhileGrandmaIsBusyAndWaitsUntilGrandpaIsFree() {
        v.event("grandma")
        v.event("patty_cake")
        val scene = v.scene as GrandpaPattyCake
        v.wait(5f)
        assertFalse(scene.isAm())
        assertTrue(v.cmds().all { it == "play(mini_scene/scratch_head)" })
        v.waitUntil(300f) { scene.isFinished }
        assertTrue(scene.isAm())
        v.wait(1f)
        v.event("sunbathe")
        val sunbathe = v.scene!!
        v.event("patty_cake")
        assertTrue(v.scene === sunbathe)
        v.waitUntil(200f) { v.scene is GrandpaPattyCake }
        assertTrue(sunbathe.isFinished)
    }

    @Test
    fun flag1StartsAtTheSpotElseHeWalksThereFromTheHouse() {
        v.event("patty_cake")
        val spawned = v.scene!!
        assertEquals(150f, v.grandpa.getWorldX())
        assertEquals(530f, v.grandpa.getWorldZ())
        assertFalse("ComeOut" in v.cmds())
        v.waitUntil(200f) { spawned.isFinished }
        v.wait(1f)
        v.lines.clear()
        val walking = GrandpaPattyCake(v.grandpa, 0)
        v.grandpa.runScript(walking)
        v.waitUntil(100f) { walking.isAm() }
        assertEquals(listOf("move(9)", "move(0)", "IdleBehavior"), v.cmds().take(3))
        assertEquals(125f, v.grandpa.getWorldX(), 0.5f)
        assertEquals(530f, v.grandpa.getWorldZ(), 0.5f)
        v.waitUntil(200f) { walking.isFinished }
    }
}
