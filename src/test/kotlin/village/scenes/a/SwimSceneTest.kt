/*
 * Runs the grandpa's swimming and duck scenes in a test village and checks them through the log
 * and trace. clips() keeps the traced track-0 clip lines. assertHome checks that a scene ended
 * with the grandpa inside after a home_in clip. Mood intensity sets the number of laps or whether
 * he runs, so every test sets it before starting. rainDuring rebuilds the village, waits for a
 * given task and sends "rain" straight into the event controller, while the last test sends rain
 * through the host's weather.
 */
package village.scenes.a

import app.grandpa.PlaySceneBase
import app.grandpa.SceneController
import event.EventController.GameEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.TestVillage
import kotlin.reflect.KClass

class SwimSceneTest {
    // A second lets the grandpa's skeleton load, as on a running host.
    private fun fresh() = TestVillage().also { it.wait(1f) }

    /**
     * A var, because rainDuring closes it and builds a new one on each call; tearDown closes
     * whichever is current.
     */
    private var village = fresh()

    @AfterEach
    fun tearDown() = village.close()

    /**
     * Track-0 lines of the grandpa trace carry the clip changes these tests look for.
     */
    private fun clips() = village.trace("grandpa").filter { it.startsWith("===  grandpa: tr0") }

    private fun assertHome(s: PlaySceneBase) {
        assertTrue(s.isFinished)
        assertFalse(village.grandpa.isVisible())
        assertTrue(village.trace("grandpa").any { it.contains("home_in\"") })
    }

    @Test
    fun swimmerSwimsLapsAndGoesHomeThenSwimsAgain() {
        village.grandpa.mood.intensity = 0.3f // activity 0.3 * 5 rounds to 2 laps
        val s = village.runScene("swim")
        assertHome(s)
        val clips = clips()
        listOf("testing_water", "swimming/jump_water", "swimming/float", "swimming/swim", "swimming/get_out_of_water")
            .forEach { c -> assertTrue(clips.any { it.contains(c) }, c) }
        assertEquals(4, clips.count { it.contains("> \"swimming/dive\"") }) // two dives a lap
        // He wore swimwear and has his own skin back.
        assertFalse(village.grandpa.getSpineObject().getSkeleton().getSkin() in PlaySceneBase.costumes)
        assertTrue(village.event("swim"))
        // Another "swim" event starts a new scene that has not finished.
        assertTrue(village.scene is SceneController && !village.scene!!.isFinished)
    }

    @Test
    fun duckSwimsFlipsAndComesAshore() {
        village.grandpa.mood.intensity = 0f // one lap
        val s = village.runScene("duck", 900f)
        assertHome(s)
        val clips = clips()
        listOf("duck/walk", "duck/jump_water", "duck/swimming", "duck/get_out_of_water", "duck/home_in")
            .forEach { c -> assertTrue(clips.any { it.contains(c) }, c) }
        assertTrue(village.trace("grandpa").any { it.endsWith("\"duckFlip\"") })
        assertTrue(village.event("duck"))
    }

    @Test
    fun aHurriedCharacterRunsToTheWaterAndJumpsFromTheRun() {
        // Each event lists the run clips it must play when hurried; both run in the same village,
        // one after the other.
        for ((event, clips) in listOf("swim" to listOf("home_out/home_out_run", "run/default", "swimming/jump_after_run"),
            "duck" to listOf("duck/run", "duck/jump_after_run"))) {
            village.grandpa.mood.intensity = 0.9f
            assertHome(village.runScene(event, 3000f))
            clips.forEach { c -> assertTrue(clips().any { it.contains("> \"$c\"") }, c) }
        }
    }

    /** Starts [event], sends "rain" while [task] runs (or in the frame it ends), and runs the scene to its end. */
    private fun rainDuring(event: String, task: KClass<*>, ashore: String?, facing: Int = 0, ended: Boolean = false) {
        // A fresh village for each call, so earlier calls leave nothing behind.
        village.close()
        village = fresh()
        village.grandpa.mood.intensity = 0f
        assertTrue(village.event(event))
        val s = village.scene!!
        // facing 0 accepts any direction; otherwise the scene must also face that way.
        village.waitUntil(600f) { s.cmdType == task && (facing == 0 || s.direction == facing) }
        // With ended set, steps until the task has changed, so the rain reaches the task that
        // follows.
        while (ended && s.cmdType == task) village.host.advance(33)
        // Only lines after the rain are searched for the way ashore.
        val before = village.lines.size
        // Sent directly, the rain reaches the scene without the 8 s wait that the host's weather
        // has.
        village.part.getEventController().dispatch(GameEvent("rain", null))
        village.waitUntil(300f) { s.isFinished }
        assertHome(s)
        val after = village.lines.drop(before)
        // A task on land must end without any get_out_of_water clip.
        if (ashore != null) assertTrue(after.any { it.contains("> \"$ashore\"") }, "${task.simpleName}: $ashore")
        else assertFalse(after.any { it.contains("get_out_of_water") }, "${task.simpleName} on land")
    }

    @Test
    fun rainBringsTheSwimmerAshoreFromEveryTask() {
        val out = "swimming/get_out_of_water"
        // Rain while he walks or tests the water keeps him on land; every task from the jump on
        // brings him out of the water.
        rainDuring("swim", behavior.MoveBehavior::class, null)
        rainDuring("swim", SceneController.TryWaterTask::class, null)
        rainDuring("swim", SceneController.JumpTask::class, out)
        rainDuring("swim", behavior.DelayBehavior::class, out)
        rainDuring("swim", SceneController.IdleSwimTask::class, out)
        rainDuring("swim", SceneController.SwimTask::class, out)
        rainDuring("swim", SceneController.DiveTask::class, out)
        rainDuring("swim", SceneController.SurfaceTask::class, out, ended = true) // the next task runs already
    }

    @Test
    fun rainBringsTheDuckAshore() {
        val out = "duck/get_out_of_water"
        rainDuring("duck", behavior.MoveBehavior::class, null)
        rainDuring("duck", SceneController.JumpTask::class, out)
        rainDuring("duck", SceneController.DuckSwimTask::class, out)
        // Already facing the shore: the rain's flip ends at once and the duck swims ashore.
        rainDuring("duck", SceneController.DuckSwimTask::class, out, facing = 1)
    }

    @Test
    fun rainFromTheWeatherReachesTheScene() {
        village.grandpa.mood.intensity = 0f
        assertTrue(village.event("swim"))
        val s = village.scene!!
        village.waitUntil(60f) { s.cmdType == SceneController.SwimTask::class }
        // While swimming he wears a costume skin.
        assertTrue(village.grandpa.getSpineObject().getSkeleton().getSkin() in PlaySceneBase.costumes)
        village.host.setRain(true)
        // 7 s is less than the 8 s delay, so he is still swimming.
        village.wait(7f)
        assertEquals(SceneController.SwimTask::class, s.cmdType)
        val before = village.lines.size
        village.waitUntil(120f) { s.isFinished }
        assertHome(s)
        // 8 s after the weather changed the rain turned him back: the dive and surface that face him ashore.
        val after = village.trace("grandpa").filter { it in village.lines.drop(before) }
        assertTrue(after.any { it.endsWith("\"SpeakBehavior\"") } && after.any { it.endsWith("\"comeAshore\"") })
    }
}
