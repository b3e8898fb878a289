package scripts

import village.life.VillageActor
import ai.AiTask
import event.EventController
import interaction.InteractionScript
import math.Vector2
import rs.core.event.EventListener
import skeleton.Actor
import village.life.RouteScript
import village.life.ScriptBase

/**
 * The grandma's script. She lives in the house (node 2) and comes out for her activities: feeding
 * the chickens, milking the cow, calling the grandpa when he dozes off fishing (he sleeps on),
 * posing for his portrait (she answers the artist's "interaction_request") and patty-cake with him
 * (a PairTask).
 * She is available while she is at home with nothing to do.
 */
class CompanionScript(actor: Actor) : InteractionScript("grandma", actor, VillageActor.HOUSE_NODE, false) {
    /**
     * One of the ACTIVITY_ values. Each errand sets it before planning; only goHome's last step
     * sets it back to ACTIVITY_HOME.
     */
    var activity = ACTIVITY_HOME
        private set

    /**
     * The task that keeps her posing (the artist's InteractionTask), if any.
     */
    var holder: Any? = null
        /**
         * Set only by hold() while she poses or walks to pose; cleared by posePortrait and
         * endPose.
         */
        private set

    private val requestListener = object : EventListener<EventController.GameEvent> {
        override fun onEvent(value: EventController.GameEvent) {
            onInteractionRequest(value)
        }
    }

    override fun doStart() {
        super.doStart()
        // Subscribed on start and unsubscribed on finish, so a finished script never answers
        // requests.
        scriptRunner.subscribe("interaction_request", requestListener)
    }

    override fun doFinish() {
        scriptRunner.unsubscribe(requestListener)
        super.doFinish()
    }

    override fun plan() {
        // at home, inside the house
    }

    /**
     * She must be home and have nothing left in her plan; walking back does not count as home.
     */
    fun isAvailable(): Boolean = activity == ACTIVITY_HOME && isIdle()

    fun isPosing(): Boolean = activity == ACTIVITY_POSE

    private fun RouteScript.goOut() {
        // She comes out of the door only when hidden; if she is already out, she walks on from
        // where she stands.
        if (!actor.isVisible()) appearAt(VillageActor.HOUSE_NODE)
        useWalk()
    }

    private fun RouteScript.goHome() {
        useWalk()
        walkTo(VillageActor.HOUSE_NODE)
        goIn()
        // This runs only after she is inside, so isAvailable stays false for the whole walk back.
        then { activity = ACTIVITY_HOME }
    }

    /**
     * Her everyday errand: she calls the grandpa if he sleeps over his fishing rod, otherwise she
     * feeds the chickens. If he has woken by the time she gets there, she goes back without a call.
     */
    fun startActivity() {
        // Checked once here and again at node 19, because he may wake while she walks there.
        if (scriptRunner.hasState("fishing_sleep")) {
            activity = ACTIVITY_WAKE
            replan {
                goOut()
                walkTo(19)
                then {
                    // Replanning drops the call, wave and walk home queued below, and plans only
                    // the walk home.
                    if (scriptRunner.hasState("fishing_sleep")) requestInteraction() else replan { goHome() }
                }
                play("call")
                play("wave")
                goHome()
            }
            return
        }
        activity = ACTIVITY_FEED
        replan {
            goOut()
            walkTo(20)
            then { getVillageView().chickenFlock.feed(20) }
            play("feed", 2)
            goHome()
        }
    }

    fun milkCow(rounds: Int) {
        activity = ACTIVITY_MILK
        replan {
            goOut()
            walkTo(COW_NODE)
            val cow = getVillageView().cowActor
            then { cow.standForMilking() }
            // The milking clips start only after the cow reports idle.
            waitFor { cow.isIdle() }
            play("milk/start")
            play("milk/default", rounds)
            play("milk/end")
            then { cow.endMilking() }
            goHome()
        }
    }

    /**
     * Walks to her portrait spot, runs [onReady] there (the grandpa starts painting) and holds the
     * pose for [rounds] tens of pose clips; while a task holds her she poses on until its scene
     * ends.
     */
    fun posePortrait(rounds: Int, onReady: () -> Unit) {
        activity = ACTIVITY_POSE_WALK
        holder = null
        replan {
            goOut()
            walkTo(POSE_NODE)
            then {
                activity = ACTIVITY_POSE
                onReady()
            }
            // At least ten clips: rounds 0 or less gives 10, and rounds 3 gives 30.
            play("pose/default", maxOf(rounds, 1) * 10)
            rest("pose/default")
            // This passes at once with no holder, with a holder that is not an AiTask, or with a
            // task that has no scene. Otherwise she waits until that scene finishes.
            waitFor { (holder as? AiTask)?.scene?.isFinished != false }
            then { endPose() }
        }
    }

    /**
     * A task keeps her posing.
     */
    fun hold(by: Any) {
        // Outside the pose states the call is ignored, so a late task cannot keep her.
        if (activity == ACTIVITY_POSE || activity == ACTIVITY_POSE_WALK) holder = by
    }

    /**
     * She leaves the pose and goes home.
     */
    fun endPose() {
        holder = null
        // While she is still walking to the spot, this only clears the holder and she walks on.
        if (activity != ACTIVITY_POSE) return
        activity = ACTIVITY_LEAVE
        replan {
            play("pose/end")
            goHome()
        }
    }

    /**
     * Comes to the partner and plays patty-cake [rounds] times, then goes home.
     */
    fun joinPair(partner: ScriptBase, rounds: Int) {
        activity = ACTIVITY_PAIR
        // The partner's position is read now, at the call, not when she arrives.
        val px = partner.actor.getWorldX()
        val pz = partner.actor.getWorldZ()
        replan {
            goOut()
            val near = pathMap.findNearest(px, pz)
            val p = pathMap.getNode(near).getPosition()
            // The offset runs from the nearest node to a point 60 right (+x) of the partner. With
            // the partner at (110, 400) near node 2 at (0, 400), it is (170, 0).
            walkNear(near, Vector2(px + PAIR_DISTANCE - p.data[0], pz - p.data[1]))
            // She faces left (1), toward the partner standing on her left.
            then { direction = 1 }
            play("patty_cake/start")
            play("patty_cake/default", rounds)
            play("patty_cake/end")
            goHome()
        }
    }

    fun leavePair() {
        // She only leaves a pair she is in; otherwise the call does nothing.
        if (activity != ACTIVITY_PAIR) return
        activity = ACTIVITY_LEAVE
        replan { goHome() }
    }

    fun runTest() {
        activity = ACTIVITY_TEST
        replan {
            goOut()
            walkRoute(listOf(1, 21, 20))
            play("wave")
            play("feed")
            goHome()
        }
    }

    private fun onInteractionRequest(e: EventController.GameEvent) {
        if (e.source === this) return
        // She answers only while she poses for the portrait.
        if (activity == ACTIVITY_POSE) {
            scriptRunner.dispatch(EventController.GameEvent("interaction_response", this, 1))
        }
    }

    companion object {
        /**
         * 26 is the cow pasture.
         */
        const val COW_NODE = 26
        const val POSE_NODE = 6
        const val PAIR_DISTANCE = 60f

        const val ACTIVITY_HOME = 0
        const val ACTIVITY_FEED = 1
        const val ACTIVITY_MILK = 2
        const val ACTIVITY_POSE_WALK = 3
        const val ACTIVITY_POSE = 4
        const val ACTIVITY_PAIR = 5
        const val ACTIVITY_WAKE = 6
        const val ACTIVITY_TEST = 7
        const val ACTIVITY_LEAVE = 8
    }
}
