/*
 * Drives the fishing scene through a test village: each test starts an event by name, advances
 * simulated time with wait or waitUntil, and then checks the grandpa's trace lines, his skeleton
 * and the scene's event bus. Command order is read from the trace lines that record setState
 * calls, with EndBehavior lines left out. The sleep tests also subscribe to the part's event hub
 * and count the interaction events it dispatches. Each test gets its own village, and the village
 * is closed after each test.
 */
package village.scenes.c

import app.grandpa.GrandpaFishing
import event.EventController.GameEvent
import interaction.InteractionScript
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.core.event.EventListener
import scripts.CompanionScript
import village.TestVillage

class FishingTest {
    /**
     * JUnit makes a new instance of the class for each test method by default, so each test starts
     * from a new village.
     */
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    /**
     * Unlike the other scene tests, this keeps the whole trace line, so callers match with
     * contains or endsWith, as in endsWith("\"fishingSuccess\"").
     */
    private fun commands() = v.trace("grandpa").filter { it.startsWith("===grandpa.setState") && !it.contains("EndBehavior") }

    @Test
    fun fishStartsAtTheWaterAndGoesHomeAfter180Seconds() {
        // The skin is read before the event so that the end of the test can check that it is back
        // after the fisherman skin.
        val skin = v.grandpa.getSpineObject().getSkeleton().getSkin()
        assertTrue(v.event("fish"))
        val s = v.scene as GrandpaFishing
        assertEquals("fisherman", v.grandpa.getSpineObject().getSkeleton().getSkin())
        v.wait(0.5f)
        // Node 18's x must match within 1 unit only half a second in, so he has to be placed at
        // the water rather than walking there.
        val spot = s.getLocations().getNode(18).getPosition()
        assertEquals(spot.data[0], v.grandpa.getWorldX(), 1f)
        assertTrue(v.grandpa.isVisible())
        // The 300 s cap leaves room for a scene that must run past 180 s.
        v.waitUntil(300f) { s.isFinished }
        assertTrue(s.getElapsedTime() > 180f)
        val cmds = commands()
        assertTrue(cmds.first().contains("startFishing"), cmds.first())
        val end = cmds.indexOfFirst { it.contains("stopFishing") }
        // Each line is cut to the text between its first quote and its trailing quote, so
        // ===grandpa.setState "move(2)" becomes move(2).
        assertEquals(listOf("move(2)", "WaitBehavior", "Idle", "FinishBehavior"), cmds.drop(end + 1).map { it.substringAfter('"').trimEnd('"') })
        assertTrue(v.trace("grandpa").any { it.contains("> \"home_in\"") })
        assertFalse(v.grandpa.isVisible())
        assertEquals(skin, v.grandpa.getSpineObject().getSkeleton().getSkin())
        assertTrue(v.grandpa.isIdle())
        // Starting the event again right away must work and must give a new scene object.
        assertTrue(v.event("fish"))
        assertNotSame(s, v.scene)
        assertTrue(v.scene is GrandpaFishing)
    }

    @Test
    fun heSleepsOnUntilHeWakesAndTheSleepStateHoldsOnlyWhileAsleep() {
        assertTrue(v.event("fish"))
        val s = v.scene as GrandpaFishing
        var sleptWithState = 0
        // The check runs on every step: while track 0 shows the sleep idle clip, the bus must hold
        // fishing_sleep, and while it shows fishing_idle, it must not.
        v.waitUntil(300f) {
            if (s.myTrackAnims[0] == "fishing_sleep_idle") {
                assertTrue(s.eventBus.hasState("fishing_sleep"))
                sleptWithState++
            }
            if (s.myTrackAnims[0] == "fishing_idle") assertFalse(s.eventBus.hasState("fishing_sleep"))
            s.isFinished
        }
        assertTrue(sleptWithState > 0)
        // He only sleeps on after falling asleep, and wakes with the wake-up clip.
        val plays = v.trace("grandpa").filter { it.contains("grandpa: tr0:") }.map { it.substringAfter("> \"").substringBefore('"') }
        // Each pair is one clip followed by the next one; a sleep idle can only follow the sleep
        // start or itself, and a sleep clip can only be left for another sleep clip or
        // fishing_finish.
        for ((prev, cur) in plays.zipWithNext()) {
            if (cur == "fishing_sleep_idle") assertTrue(prev == "fishing_sleep_start" || prev == "fishing_sleep_idle", prev)
            if (cur == "fishing_sleep_end") assertTrue(prev.startsWith("fishing_sleep_"), prev)
            if (prev == "fishing_sleep_start" || prev == "fishing_sleep_idle") {
                assertTrue(cur.startsWith("fishing_sleep_") || cur == "fishing_finish", cur)
            }
        }
        assertTrue(plays.contains("fishing_sleep_end"))
        // The state ends with the scene, so he does not sleep in the next one or at home.
        assertFalse(s.eventBus.hasState("fishing_sleep"))
    }

    @Test
    fun aCatchShowsTheFishAndHidesTheTrashAFailTheReverse() {
        val skeleton = v.grandpa.getSpineObject().getSkeleton()
        // Index 3 of the slot's colour transform is its alpha; the test expects 1 for a shown slot
        // and -1 for a hidden one.
        fun alpha(slot: String) = skeleton.findSlot(slot).getColorTransform().get(3)
        var catches = 0
        var fails = 0
        var seen = 0
        // The outcome changes from scene to scene, so new scenes are started until both a catch
        // and a fail have been seen, with at most 10 scenes.
        while (catches == 0 || fails == 0) {
            check(seen++ < 10) { "no catch and fail in 10 scenes" }
            assertTrue(v.event("fish"))
            val s = v.scene!!
            // last counts the commands already checked, so on each step only the new ones are
            // examined.
            var last = commands().size
            v.waitUntil(300f) {
                for (cmd in commands().drop(last)) {
                    // A catch is counted only when the fish slot is not showing gold_fish;
                    // gold-fish catches skip the alpha check.
                    if (cmd.endsWith("\"fishingSuccess\"") && skeleton.findSlot("fish").getAttachmentName() != "gold_fish") {
                        assertEquals(listOf(1f, -1f, -1f), listOf(alpha("fish"), alpha("garbage"), alpha("garbage2")))
                        catches++
                    }
                    if (cmd.endsWith("\"fishingFail\"")) {
                        assertEquals(listOf(-1f, 1f, 1f), listOf(alpha("fish"), alpha("garbage"), alpha("garbage2")))
                        fails++
                    }
                }
                last = commands().size
                s.isFinished
            }
        }
    }

    /**
     * Subscribes to the given event type on the part's event hub and returns a list that fills as
     * events are dispatched, so a test acts first and reads the list afterwards.
     */
    private fun listen(type: String) = ArrayList<GameEvent>().also { list ->
        v.part.gameEvents.subscribe(type, object : EventListener<GameEvent> {
            override fun onEvent(value: GameEvent) {
                list.add(value)
            }
        })
    }

    @Test
    fun aRequestWhileHeSleepsGetsOneAnswerAndHeSleepsOn() {
        assertTrue(v.event("fish"))
        val s = v.scene as GrandpaFishing
        val grandma = v.part.grandmaActor.script as InteractionScript
        val answers = listen("interaction_response")
        // The request is made only after he is asleep.
        v.waitUntil(180f) { s.eventBus.hasState("fishing_sleep") }
        grandma.requestInteraction()
        assertEquals(1, answers.size)
        // The single answer must come from this scene and carry the value 1.
        assertTrue(answers.all { it.source === s && it.value == 1 })
        // The trace length at the moment of the request marks where the later checks begin.
        val asked = v.trace("grandpa").size
        v.waitUntil(300f) { s.isFinished }
        assertFalse(v.trace("grandpa").drop(asked).any { it.contains("play(fishing_sleep_end)") })
        assertTrue(v.trace("grandpa").drop(asked).any { it.contains("\"fishing_sleep_idle\"") })
    }

    @Test
    fun grandmaCallsHimOnlyIfHeStillSleepsWhenSheGetsThere() {
        val grandma = v.part.grandmaActor
        val hub = v.part.gameEvents
        val requests = listen("interaction_request")
        // Dispatching the typed command and then starting her activity puts her in the wake
        // activity.
        hub.dispatch(grandma.companion.TypedCmd("fishing_sleep"))
        grandma.startActivity()
        assertEquals(CompanionScript.ACTIVITY_WAKE, grandma.companion.activity)
        // he wakes while she walks to him
        hub.setState("fishing_sleep")
        v.waitUntil(120f) { grandma.companion.activity == CompanionScript.ACTIVITY_HOME }
        assertTrue(requests.isEmpty())
        assertFalse("play(call)" in v.trace("grandma").map { it.substringAfter('"').removeSuffix("\"") })

        // The second round has no change of state, so her trip ends with exactly one request.
        hub.dispatch(grandma.companion.TypedCmd("fishing_sleep"))
        grandma.startActivity()
        v.waitUntil(120f) { grandma.companion.activity == CompanionScript.ACTIVITY_HOME }
        assertEquals(1, requests.size)
    }
}
