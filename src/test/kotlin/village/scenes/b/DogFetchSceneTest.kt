/*
 * Runs the grandpa's fetch game with the dog in a test village. dog reads the dog actor's script
 * for its state, and throws lists the throw commands. listen records the chosen game event types,
 * but only those whose source is a DogFetchScene. The tests cover a full game, an end request
 * while both wait, a game replaced by another scene, and which throw the dog's distance picks.
 */
package village.scenes.b

import app.grandpa.DogFetchScene
import event.EventController.GameEvent
import rs.core.event.EventListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.TestVillage
import village.life.dog.DogScript
import kotlin.math.abs

class DogFetchSceneTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    private val dog get() = v.part.dogActor.script as DogScript

    private val throws = listOf("throwOver", "throwInMouth", "sausage")

    /** The fetch events of these types that the grandpa's scene sends from now on. */
    private fun listen(vararg types: String) = ArrayList<String>().also { list ->
        for (type in types) v.part.gameEvents.subscribe(type, object : EventListener<GameEvent> {
            override fun onEvent(value: GameEvent) {
                if (value.source is DogFetchScene) list.add(value.type)
            }
        })
    }

    @Test
    fun dogPlayThrowsThreeToFiveTimesPetsTheDogAndGoesHome() {
        assertTrue(v.event("dog_play"))
        val scene = v.scene!!
        // The dog must switch to play within 10 s.
        v.waitUntil(10f) { dog.stateId() == DogScript.STATE_PLAY }
        v.waitUntil(120f) { scene.isFinished }
        val cmds = v.commands()
        // Three to five throws of any kind per game.
        assertTrue(cmds.count { it in throws } in 3..5, "$cmds")
        // From the pet on, the game ends and he walks home.
        assertEquals(
            listOf("petHead", "endGame", "move(2)", "WaitBehavior", "Idle", "FinishBehavior"),
            cmds.dropWhile { it != "petHead" }
        )
        // After the game, the dog rests.
        assertEquals(DogScript.STATE_REST, dog.stateId())
        assertFalse(v.grandpa.isVisible())
        assertTrue(v.event("dog_play"))
        assertFalse(v.scene!!.isFinished)
    }

    @Test
    fun anEndRequestEndsTheGameWithNoFurtherThrow() {
        assertTrue(v.event("dog_play"))
        val scene = v.scene as DogFetchScene
        // the dog sits ready while the grandpa waits for his next throw
        v.waitUntil(60f) { dog.stateId() == DogScript.STATE_PLAY && dog.isIdle && scene.isIdle() }
        // Listening starts only now, so earlier throws are not counted.
        val sent = listen("dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_throwover_start", "dog_fetch_go_to_initial", "dog_fetch_pet", "dog_fetch_finish")
        val from = v.commands().size
        scene.setEndRequested(true)
        v.waitUntil(60f) { scene.isFinished }
        // After the request, only the finish event is sent: no jump, sausage or throw.
        assertEquals(listOf("dog_fetch_finish"), sent)
        assertEquals(listOf("petHead", "endGame", "move(2)", "WaitBehavior", "Idle", "FinishBehavior"), v.commands().drop(from))
    }

    @Test
    fun aGameCutShortLeavesTheDogItsOwnLife() {
        // The "dog" event runs 20 s first; then a game starts, and 1 s later the guitar scene is
        // started.
        assertTrue(v.event("dog"))
        v.wait(20f)
        assertTrue(v.event("dog_play"))
        v.wait(1f)
        assertTrue(v.event("guitar"))
        v.wait(120f)
        // Even when cut short, the game leaves the dog resting 120 s later.
        assertEquals(DogScript.STATE_REST, dog.stateId())
    }

    @Test
    fun farDogGetsAJumpCatchOrASausageNearDogAThrowOver() {
        var far = 0
        var near = 0
        // last holds the command seen at the previous step, so each throw is counted once, when it
        // first appears.
        var last = ""
        // which throw starts, by the dog's distance when it starts
        val watch = {
            val cmd = v.commands().lastOrNull() ?: ""
            if (cmd != last && cmd in throws) {
                // Distance is measured in x only.
                val d = abs(v.grandpa.getWorldX() - v.part.dogActor.getWorldX())
                if (cmd == "throwOver") near++ else far++
                assertEquals(cmd == "throwOver", d <= 200f, "$cmd at $d")
            }
            last = cmd
        }
        // Up to 20 games, stopping once every throw kind has shown up.
        v.runsUntil("dog_play", 20, watch) { runs -> throws.all { t -> runs.any { t in it } } }
        assertTrue(far > 0 && near > 0)
    }
}
