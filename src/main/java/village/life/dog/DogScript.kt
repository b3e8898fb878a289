package village.life.dog

import event.EventController
import math.Vector2
import rs.core.event.EventListener
import rs.core.event.Signal
import skeleton.Actor
import village.life.RouteScript

/**
 * The dog's script. It stays on the dog for good and changes state on request: rest at the
 * kennel, a walk round the village, the test routine, the fetch game with the grandpa (it answers
 * the DogFetchScene events) or away in the kennel.
 */
class DogScript(actor: Actor, private val route: List<Int>) : RouteScript("dog", actor, HOME_NODE) {
    /**
     * Set before planning, so stateId shows the requested state at once; WALK and TEST return to
     * REST only when their plan reaches home.
     */
    private var state = STATE_REST

    /**
     * Dispatched when the dog catches what the grandpa threw.
     */
    val catchSignal = Signal<DogScript>()

    /**
     * A property getter named isIdle would clash with the inherited isIdle() on the JVM, so the
     * getter gets another name.
     */
    @get:JvmName("getIsIdleNow")
    val isIdle: Boolean
        get() = isIdle()

    /**
     * A single listener object, so unsubscribe removes exactly what doStart subscribed.
     */
    private val fetchListener = object : EventListener<EventController.GameEvent> {
        override fun onEvent(value: EventController.GameEvent) {
            onFetchEvent(value)
        }
    }

    fun stateId(): Int = state

    override fun doStart() {
        super.doStart()
        // Every fetch event is subscribed, including the start, so the game can begin from any
        // state.
        for (type in FETCH_EVENTS) {
            scriptRunner.subscribe(type, fetchListener)
        }
    }

    override fun doFinish() {
        scriptRunner.unsubscribe(fetchListener)
        // Drops the catchSignal listeners, so none outlives the script.
        catchSignal.removeAll()
        super.doFinish()
    }

    override fun plan() {
        rest()
    }

    /**
     * Switches the dog to the state and plans what it does there.
     */
    fun requestState(value: Int) {
        state = value
        when (value) {
            // comeBack first shows a hidden dog at home, for example after AWAY.
            STATE_REST -> replan {
                comeBack()
                walkTo(HOME_NODE)
                rest("idle")
            }
            STATE_WALK -> replan {
                comeBack()
                useWalk()
                walkRoute(route)
                walkTo(HOME_NODE)
                // The state goes back to REST only after the route is walked and the dog is home.
                then { state = STATE_REST }
                rest("idle")
            }
            STATE_TEST -> replan {
                comeBack()
                useWalk()
                walkTo(38)
                play("bark")
                play("sit")
                play("jump")
                walkTo(HOME_NODE)
                then { state = STATE_REST }
                rest("idle")
            }
            STATE_PLAY -> replan {
                comeBack()
                useRun()
                walkNear(PLAY_NODE, START_OFFSET)
                useWalk()
                rest("play/sit")
            }
            STATE_AWAY -> replan {
                walkTo(HOME_NODE)
                goIn()
            }
            else -> throw IllegalArgumentException("Unknown dog state $value")
        }
    }

    private fun RouteScript.comeBack() {
        if (!actor.isVisible()) appearAt(HOME_NODE)
    }

    private fun catchThen(clip: String) {
        replan {
            play(clip)
            // The signal fires after the catch clip and before the dog runs back.
            then { catchSignal.dispatch(this@DogScript) }
            fetchBack()
        }
    }

    /**
     * Runs back to the grandpa with what it caught and sits at his feet.
     */
    private fun RouteScript.fetchBack() {
        useRun()
        walkNear(PLAY_NODE, BACK_OFFSET)
        useWalk()
        rest("play/sit")
    }

    private fun onFetchEvent(e: EventController.GameEvent) {
        if (e.type == "dog_fetch_start") {
            requestState(STATE_PLAY)
            return
        }
        // Apart from the start, fetch events are ignored unless the dog is in the game.
        if (state != STATE_PLAY) return
        when (e.type) {
            "dog_fetch_jump" -> catchThen("play/jump_catch")
            "dog_fetch_sausage" -> catchThen("play/sausage_catch")
            "dog_fetch_catch" -> replan {
                play("play/catch_mouth")
                rest("play/sit")
            }
            "dog_fetch_throwover_start" -> {
                // The stick lands left of the play node by targetX + 40 (see DogFetchScene).
                val dx = (e.data as? Number)?.toFloat() ?: 0f
                // Missing or non-numeric data counts as 0, so the stick lands 40 left of the play
                // node.
                val p = pathMap.getNode(PLAY_NODE).getPosition()
                // With the node at x 300 and dx 50, targetX is 300 - 90 = 210; the offset passed
                // below is -90.
                val targetX = p.data[0] - (dx + 40f)
                replan {
                    useRun()
                    walkNear(PLAY_NODE, Vector2(targetX - p.data[0], 0f))
                    play("play/catch")
                    then { catchSignal.dispatch(this@DogScript) }
                    fetchBack()
                }
            }
            "dog_fetch_go_to_initial" -> replan {
                walkNear(PLAY_NODE, START_OFFSET)
                rest("play/sit")
            }
            "dog_fetch_pet" -> replan {
                play("play/pet")
                rest("play/sit")
            }
            "dog_fetch_finish" -> requestState(STATE_REST)
        }
    }

    companion object {
        const val STATE_REST = 0
        const val STATE_WALK = 1
        const val STATE_TEST = 2
        const val STATE_PLAY = 3
        const val STATE_AWAY = 4

        const val HOME_NODE = 39
        const val PLAY_NODE = 5

        /**
         * The dog's start in the game, more than 200 units from the grandpa at node 1: a far throw.
         */
        val START_OFFSET = Vector2(-60f, 0f)

        /**
         * Where it brings back what it caught, at the grandpa's feet: a near throw.
         */
        val BACK_OFFSET = Vector2(120f, -20f)

        val FETCH_EVENTS = listOf(
            "dog_fetch_start", "dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_catch",
            "dog_fetch_throwover_start", "dog_fetch_go_to_initial", "dog_fetch_pet", "dog_fetch_finish"
        )
    }
}
