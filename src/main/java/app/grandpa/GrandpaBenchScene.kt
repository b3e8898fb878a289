/*
 * Runs grandpa's bench scene. He walks to a spot at the bench, sits and feeds the chickens, then
 * keeps taking one weighted random idle or feeding action at a time. When rain arrives or 120
 * seconds pass, he gets up and the scene finishes. doStart queues the opening commands before
 * calling the base start, and only then subscribes to "rain"; doFinish unsubscribes. Rain reaches
 * onRain through onEvent, and the rained flag it sets is read on the next onBuild.
 */
package app.grandpa

import behavior.Behavior
import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.SpeakBehavior
import behavior.WaitBehavior
import rs.core.event.EventListener
import event.EventController.GameEvent
import character.CharacterHandle
import app.random.WeightedPicker
import math.Vector2
import skeleton.Actor
import skeleton.AnimationRequest
import village.life.ActorStates

class GrandpaBenchScene(
    actor: Actor,
    private val mood: CharacterHandle,
    flags: Int = 0,
) : PlaySceneBase("grandpa_bench_chicken_feed", actor, flags), EventListener<Any?> {
    /**
     * Index 0 is the sitting pose used by SitBehavior, GetUpBehavior and the mix and turn
     * overrides; ActionBehavior plays indices 1 to 3, and only index 3 feeds the chickens.
     */
    private val animNames = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken",
    )

    private var rained = false
    /**
     * Computed once at construction, so a later change to speedFactor does not reach these
     * animations.
     */
    private var speedScale = 1f / speedFactor
    private var feeding = true
    /**
     * Each Int is an action index handed to ActionBehavior by onBuild; the weights 1:1:2 give
     * feeding (index 3) twice the weight of either idle, and the sitting pose is never offered.
     */
    private val randomPicker = WeightedPicker(
        arrayOf(
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(2f, 3),
        )
    )

    init {
        setAutoFacing(false)
        approachList.add(landscape.getBenchTarget())
    }

    fun onRain(event: GameEvent) {
        if (event.getName() == "rain") {
            rained = true
            // He reacts out loud straight away, and the next onBuild then queues the
            // get-up sequence.
            addCmd(SpeakBehavior("run"))
        }
    }

    override fun onEvent(value: Any?) {
        onRain(value as GameEvent)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Replaying the sitting pose on itself blends over 0.1; every other pair of animations
        // falls back to the base duration.
        if (cur == next) {
            if (cur == animNames[0]) {
                return 0.1f
            }
        }
        return super.getMixDuration(cur, next)
    }

    override fun doFinish() {
        super.doFinish()
        scriptRunner.unsubscribe(this)
    }

    override fun onBuild() {
        // Each build queues either the whole exit sequence or a single action, and ActionBehavior
        // never checks rained, so rain or the time limit only takes effect when a build runs.
        if (rained || elapsedTime > 120f) {
            addCmd(GetUpBehavior())
            addCmd(ChangeStateBehavior(2))
            addCmd(WaitBehavior())
            addCmd(ActorStates.Idle())
            addCmd(FinishBehavior())
            return
        }

        val next = randomPicker.pick()
        addCmd(ActionBehavior(next))
    }

    override fun doStart() {
        resetState()
        if (mood.isEnabled() && !isResetDone()) {
            addCmd(ResetBehavior())
        }
        val offset = Vector2(landscape.getBench().getSeatX(actor), 65f)
        var cmd = MoveBehavior(34, MoveBehavior.Mode.MOVE_OFFSET)
        cmd.setOffset(offset)
        addCmd(cmd)
        addCmd(SitBehavior())
        addCmd(ActionBehavior(3))
        super.doStart()
        scriptRunner.subscribe("rain", this)
    }

    override fun getAnimSpeed(track: Int, name: String): Float {
        return if (name in animNames) speedScale else super.getAnimSpeed(track, name)
    }

    override fun getTurnAnims(anim: String, isTurn: Boolean): String? {
        if (anim == animNames[0]) {
            // While seated, a turn maps to "rotation/0" and a non-turn case gets null instead of
            // the base result.
            return if (isTurn) "rotation/0" else null
        }
        return super.getTurnAnims(anim, isTurn)
    }

    inner class ActionBehavior(private val index: Int) : Behavior() {
        override fun getName() = "action($index)"
        override fun update(dt: Float) {
            // The null check skips feeding while track 0 holds no entry; because enter resets
            // feeding, every feeding action feeds exactly once, on its first update past the
            // midpoint.
            val track = trackEntries[0]
            // Chickens get fed once, halfway through the feeding animation.
            if (index == 3 && feeding && track != null && track.getTrackTime() / track.getTrackDuration() > 0.5f) {
                landscape.getChickens().feed(34)
                feeding = false
            }
            super.updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun enter() {
            feeding = true
            playAnimOnTrack(0, animNames[index], false)
        }
    }

    inner class GetUpBehavior : Behavior() {
        override fun getName() = "getup"
        override fun update(dt: Float) {
            super.updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun enter() {
            // Plays the sitting pose through an AnimationRequest on track 0 instead of
            // playAnimOnTrack as SitBehavior does.
            val req = AnimationRequest(animNames[0], false, false, true)
            setTrackAnimation(0, req)
        }
    }

    inner class SitBehavior : Behavior() {
        override fun getName() = "sit"
        override fun update(dt: Float) {
            super.updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun enter() {
            playAnimOnTrack(0, animNames[0], false)
        }
    }

}
