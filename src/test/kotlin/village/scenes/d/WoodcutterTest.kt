/*
 * Drives the grandpa woodcutter scene on a TestVillage and checks the commands and clip starts the
 * scene leaves in the trace. Each test starts the scene with the "axe" event or runs a
 * GrandpaWoodcutterScene directly. It then advances the simulated clock with waitUntil, runScene
 * or wait, and reads the trace through cmds() and clips(). JUnit builds a fresh village for each
 * test method, and tearDown closes it.
 */
package village.scenes.d

import app.grandpa.GrandpaWoodcutterScene
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.Actor
import village.TestVillage

class WoodcutterTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    /**
     * Covers both the good chop and the two failed chops, so chopCount counts every chop attempt
     * started on grandpa's track 0.
     */
    private val chops = setOf("woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_fail_2")

    private fun chopCount() = v.clips(0).count { it in chops }

    @Test
    fun chopsCollectsTheFirewoodAndGoesHome() {
        v.event("axe")
        val scene = v.scene!!
        v.waitUntil(10f) { v.part.container.getChildByName("firewood") != null }
        val firewood = v.part.container.getChildByName("firewood") as Actor
        // Waits until some command has followed "collect", so grandpa has already picked up the
        // firewood when the slot check below runs.
        v.waitUntil(100f) { "collect" in v.cmds() && v.cmds().last() != "collect" }
        // he carries the firewood home
        assertTrue(v.grandpa.spineObject.slotSkeletons.values.any { it.skeleton === firewood.spineObject })
        v.waitUntil(60f) { scene.isFinished }
        val cmds = v.cmds()
        // ResetBehavior entries are dropped first, so the check sees grandpa come out, walk to
        // node 35 and start chopping, in that order.
        assertEquals(listOf("ComeOut", "move(35)", "play(woodcutter/choop_wood_start)"), cmds.filter { it != "ResetBehavior" }.take(3))
        // The command just before "collect" must be the finishing chop clip.
        assertEquals(listOf("play(woodcutter/choop_wood_finish)", "collect"), cmds.subList(cmds.indexOf("collect") - 1, cmds.indexOf("collect") + 1))
        assertEquals("FinishBehavior", cmds.last())
        assertTrue(chopCount() >= 8)
        // the teardown at the end frees the firewood
        assertTrue(firewood.isDisposed())
        assertNull(v.part.container.getChildByName("firewood"))
        assertFalse(v.grandpa.isVisible())
        // The event is handled again after the finish and builds a new scene object.
        assertTrue(v.event("axe"))
        assertNotSame(scene, v.scene)
    }

    @Test
    fun theMoodSetsTheChopsAndTheSweat() {
        // Intensity 1 gives 18 chops and intensity 0 gives 8. Clearing the lines each round makes
        // chopCount and clips count only the current run.
        for ((intensity, count) in listOf(1f to 18, 0f to 8)) {
            v.lines.clear()
            v.grandpa.mood.intensity = intensity
            v.runScene("axe", 200f)
            assertEquals(count, chopCount())
            // a full mood never sweats nor idles, a calm one sweats half the chops
            val sweats = v.clips(0).count { it == "woodcutter/choop_sweat" }
            if (intensity == 1f) assertTrue(sweats == 0 && "woodcutter/choop_wood_idle" !in v.clips(0)) else assertTrue(sweats > 0)
            v.wait(1f)
        }
    }

    @Test
    fun rainDropsTheQueuedChopsButHeStillCollectsAndWalksHome() {
        v.grandpa.mood.intensity = 1f
        v.event("axe")
        val scene = v.scene!!
        // Rain starts right after the first chop. The remaining queued chops are dropped, so fewer
        // than the 18 of a full mood are seen. The scene still ends with the collect and the walk
        // home checked below.
        v.waitUntil(60f) { chopCount() == 1 }
        v.host.setRain(true)
        v.waitUntil(60f) { scene.isFinished }
        assertTrue(chopCount() < 18, "${chopCount()}")
        assertEquals(listOf("collect", "TargetBehavior", "move(2)", "move(2)", "WaitBehavior", "Idle", "FinishBehavior"),
            v.cmds().takeLast(7))
    }

    @Test
    fun aChopPlaysItsSoundOnTheClipSoundEvent() {
        v.event("axe")
        v.waitUntil(60f) { chopCount() == 1 }
        val entry = v.grandpa.spineObject.state.getCurrent(0)!!
        assertTrue(entry.animationName in chops)
        val sound = if (entry.animationName == "woodcutter/choop_wood") "chop.ogg" else "chop_fail.ogg"
        // Calls the track entry's listener by hand with the "snd" event, as the Spine state would
        // do mid-clip. A good chop expects chop.ogg and a failed one expects chop_fail.ogg.
        entry.listener!!.invoke(v.grandpa.spineObject.state, SpineTrackEntry.EVENT, entry, "snd")
        assertEquals(listOf(sound), v.part.soundPool.plays.map { it.path }.filter { it.startsWith("chop") })
        // The chopping block lies left of the screen's middle: the chop sounds there, softer.
        val play = v.part.soundPool.plays.single { it.path == sound }
        assertTrue(play.pan < 0f && play.volume < 1f, "pan ${play.pan} volume ${play.volume}")
    }

    @Test
    fun flag1StartsAtTheChoppingBlock() {
        // Flag 1 skips ComeOut and the walk: the first command is the chop start, and grandpa
        // already stands at node 35's x and z.
        val scene = GrandpaWoodcutterScene(v.grandpa, v.grandpa.mood, 1)
        v.grandpa.runScript(scene)
        v.waitUntil(5f) { chopCount() == 1 }
        assertEquals("play(woodcutter/choop_wood_start)", v.cmds().first())
        val p = scene.getLocations().getNode(35).getPosition().data
        assertEquals(p[0], v.grandpa.getWorldX())
        assertEquals(p[1], v.grandpa.getWorldZ())
        // Lets the scene run to its end before tearDown closes the village.
        v.waitUntil(100f) { scene.isFinished }
    }
}
