/*
 * Runs the coffee cup scene and checks the cup, its walk track, the commands and the sticky
 * "grandpa_coffee" event. cupShown looks for slot skeletons on the grandpa. cupWalkAlpha reads
 * track 1 of the "cup_of_coffee" actor and gives 0 when the actor or the track is absent. isPosted
 * tests whether the event is currently posted.
 */
package village.scenes.b

import event.EventController
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.core.event.EventListener
import skeleton.Actor
import village.TestVillage
import kotlin.math.max

class CoffeeSceneTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    private fun cupShown() = v.grandpa.getSpineObject().getSlotSkeletons().isNotEmpty()

    private fun cupWalkAlpha() = (v.part.container.getChildByName("cup_of_coffee") as? Actor)
        ?.getSpineObject()?.getState()?.getCurrent(1)?.getAlpha() ?: 0f

    @Test
    fun cupSitsAtOnceDrinksUntilTheTimeLimitThenGoesHome() {
        assertTrue(v.event("cup"))
        val scene = v.scene!!
        val events = scene.getScriptRunner()
        v.wait(1f)
        // After 1 s the event is posted and he holds the cup; 2 s later the cup is gone.
        assertTrue(isPosted(events))
        assertTrue(cupShown())
        v.wait(2f)
        assertFalse(cupShown())
        assertEquals(0f, cupWalkAlpha())
        var walkAlpha = 0f
        // Samples the walk alpha at each step and keeps its peak until the scene ends.
        v.waitUntil(200f) {
            walkAlpha = max(walkAlpha, cupWalkAlpha())
            scene.isFinished
        }
        val cmds = v.commands()
        assertEquals("sit", cmds.first())
        assertTrue(scene.getElapsedTime() in 180f..195f, "${scene.getElapsedTime()}")
        // LeaveBehavior stands where other scenes have Idle.
        assertEquals(listOf("getup", "move(2)", "WaitBehavior", "LeaveBehavior", "FinishBehavior"), cmds.takeLast(5))
        assertTrue(cmds.containsAll(listOf("action(1)", "action(2)", "action(3)")))
        // the cup's walk track shows while he walks home
        assertEquals(1f, walkAlpha)
        assertFalse(isPosted(events))
        assertFalse(cupShown())
        assertFalse(v.grandpa.isVisible())
        assertTrue(v.event("cup"))
        assertNotSame(scene, v.scene)
    }

    @Test
    fun rainGetsHimUpAtOnce() {
        val scene = v.endInRain("cup")
        assertFalse(isPosted(scene.getScriptRunner()))
    }

    /** A listener that subscribes now still gets the sticky "grandpa_coffee" while it is posted. */
    private fun isPosted(events: EventController): Boolean {
        // got can only turn true during subscribe, because the listener is removed right after it.
        var got = false
        val late = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                got = true
            }
        }
        events.subscribe("grandpa_coffee", late)
        events.unsubscribe(late)
        return got
    }
}
