/*
 * Runs grandpa's lawn-mowing scene. He walks to a random spot along the path with the mower prop
 * attached, or spawns there when flag 1 is set, then mows back and forth in lines until rain
 * arrives or 180 seconds pass. At that point he plays the finish animation and the scene ends.
 * Each buildScript call queues one stretch: a start sequence when track 0 is not playing the mow
 * loop, and otherwise a turn with a new line or another mowing stretch. BeginLineBehavior records
 * lineStart, which buildScript uses to decide when to turn, and MowBehavior records mowStart to
 * decide when to stop.
 */
package app.grandpa

import behavior.Behavior
import behavior.ChangeStateBehavior
import behavior.DelayBehavior
import behavior.EndBehavior
import behavior.FinishBehavior
import behavior.IdleBehavior
import behavior.MoveBehavior
import behavior.PlayAnimationBehavior
import behavior.WaitBehavior
import app.util.IntCounter
import rs.core.event.EventListener
import event.EventController.GameEvent
import character.CharacterHandle
import math.Vector2
import skeleton.Actor
import village.life.ActorStates
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaMowScene(
    actor: Actor,
    private val mood: CharacterHandle,
    flags: Int = 0,
) : PlaySceneBase("grandpa_mow", actor, flags), EventListener<Any?> {
    init {
        setFacingEnabled(true)
    }

    /**
     * Index 0 is the mow loop, 1 and 2 start and finish it, 3 is the mowing turn, 4 the sweat
     * pause and 5 the forgot-something scene; all six share walkSpeed in getAnimSpeed.
     */
    private val animNames = arrayOf(
        "mow/mow",
        "mow/mow_start2",
        "mow/mow_finish2",
        "mow/rotation",
        "mow/mow_sweat",
        "mini_scene/forgot_something",
    )

    private var rained = false
    private var mowerVisible = false
    private var mowStart = Vector2(0f, 0f)
    private var lineStart = Vector2(0f, 0f)
    private var walkSpeed = 1f

    fun onRain(event: GameEvent) {
        if (event.name == "rain") {
            rained = true
        }
    }

    /**
     * Only "rain" events are subscribed in doStart, so the cast relies on that subscription
     * delivering GameEvent values.
     */
    override fun onEvent(value: Any?) {
        onRain(value as GameEvent)
    }

    override fun onStart() {
        super.onStart()
        addSpineActor("mower", "animation", 1f)
    }

    override fun buildScript() {
        val isMowing = listOf(animNames[0]).contains(trackAnims[0])
        // Stopping is checked before anything else; the mower prop is attached again after the
        // finish animation, before the state change.
        if (rained || elapsedTime > 180f) {
            addCmd(PlayAnimationBehavior(animNames[2]))
            addCmd(ShowMowerBehavior(true))
            addCmd(ChangeStateBehavior(2))
            addCmd(WaitBehavior())
            addCmd(ActorStates.Idle())
            addCmd(FinishBehavior())
            return
        }

        // The sweat chance is sqrt(1 - level). Level 0.75 gives sqrt(0.25) = 0.5, and level 0
        // gives 1, so he always sweats. A level above 1 makes the root NaN, the comparison is
        // false, and he never sweats.
        val sweats = random.nextFloat() < sqrt(1f - mood.getLevel())
        // A fresh start detaches the mower prop, plays the start animation and begins a new line;
        // a sweat splits the 150 into 75 + 75, so the stretch covers the same distance.
        if (!isMowing) {
            addCmd(ShowMowerBehavior(false))
            addCmd(PlayAnimationBehavior(animNames[1]))
            addCmd(BeginLineBehavior())
            if (sweats) {
                addCmd(MowBehavior(75))
                addCmd(PlayAnimationBehavior(animNames[4]))
                addCmd(MowBehavior(75))
            } else {
                addCmd(MowBehavior(150))
            }
        } else {
            // dx is measured from the line start, not from mowStart. With lineStart x 400 and the
            // actor at 530, dx is 130, which passes 125, so the positive branch queues Turn(1) and
            // a new line. Within 125 either way he keeps mowing the same line.
            val dx = actor.getWorldX() - lineStart.toArray()[0]
            if (dx > 0 && abs(dx) > 125f) {
                if (sweats) {
                    addCmd(PlayAnimationBehavior(animNames[4]))
                }
                addCmd(Turn(1))
                addCmd(BeginLineBehavior())
                addCmd(MowBehavior(150))
            } else if (dx < 0 && abs(dx) > 125f) {
                if (sweats) {
                    addCmd(PlayAnimationBehavior(animNames[4]))
                }
                addCmd(Turn(2))
                addCmd(BeginLineBehavior())
                addCmd(MowBehavior(150))
            } else if (sweats) {
                addCmd(MowBehavior(75))
                addCmd(PlayAnimationBehavior(animNames[4]))
                addCmd(MowBehavior(75))
            } else {
                addCmd(MowBehavior(150))
            }
        }
    }

    // Queues the short scene where grandpa goes back for something he forgot.
    private fun addForgotSomething() {
        addCmd(ActorStates.ComeOut())
        if (mood.isEnabled() && !isResetDone()) {
            addCmd(ResetBehavior())
        }
        addCmd(IdleBehavior())
        addCmd(PlayAnimationBehavior(animNames[5]))
        addCmd(Turn(1))
        addCmd(WaitBehavior())
        addCmd(ActorStates.Idle())
        // The delay of 1000 ends this scene before doStart queues the mower and the walk to the
        // lawn.
        addCmd(DelayBehavior(1000))
    }

    override fun doStart() {
        // Scale factor between 0.4 and 0.6. It is applied to the vector from path point 0 to point
        // 2, from point 0, so the lawn start lands somewhere between 40% and 60% of that span.
        val factor = random.nextFloat() * 0.2f + 0.4f
        val offset = pathMap.getPoint(2).getPosition().subtract(pathMap.getPoint(0).getPosition()).multiply(factor)

        // With flag 1 the actor is placed straight at the lawn x, facing direction 2, and no walk
        // is queued. Otherwise nextInt(5) == 0 gives a 1 in 5 chance of the forgot-something scene
        // first, then he attaches the mower and walks there.
        if (hasFlag(1)) {
            spawnWithOffset(0, offset.x())
            setDirection(2)
        } else {
            if (random.nextInt(5) == 0) {
                addForgotSomething()
            }
            addCmd(ShowMowerBehavior(true))
            resetState()
            if (mood.isEnabled() && !isResetDone()) {
                addCmd(ResetBehavior())
            }
            var cmd = MoveBehavior(0, MoveBehavior.Mode.MOVE_OFFSET)
            // Only the x of the offset is used, so the walk to the lawn has no vertical part.
            cmd.setOffset(Vector2(offset.x(), 0f))
            addCmd(cmd)
            addCmd(Turn(2))
        }
        super.doStart()
        scriptRunner.subscribe("rain", this)
    }

    override fun getMoveSpeedForAnim(name: String, time: Float): Float {
        val track = checkNotNull(spineObject.getState().getCurrent(0))
        // Taking % 1 wraps a looping track: a time of 2.7 over a duration of 1.0 gives 0.7, inside
        // the window, so the speed is 0.4 of the motion speed. checkNotNull throws if track 0 has
        // no current entry.
        val progress = track.getTrackTime() / track.getTrackDuration() % 1f
        if (name == animNames[0]) {
            // Only moves forward during the pushing part of the mow cycle.
            return if (progress in 0.59574467f..0.85106385f) {
                getMotion().getSpeed() * 0.4f
            } else 0f
        } else {
            return super.getMoveSpeedForAnim(name, time)
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // The finish check comes first, so going from finish straight to start blends over 0.1
        // instead of 0.
        if (listOf(animNames[2]).contains(cur)) {
            return 0.1f
        }
        if (listOf(animNames[1]).contains(next)) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun getTransitionSeq(cur: String, next: String): Array<String>? {
        // From the finish animation only the two diagonal walks get a rotation step; any other
        // next animation gets null rather than the base sequence.
        if (cur == animNames[2]) {
            if (next == "walk/diagonal_walk_45") {
                return arrayOf("rotation_walk/0_to_45")
            }
            if (next == "walk/diagonal_walk_from_45") {
                return arrayOf("rotation_walk/0_to_back45")
            }
            return null
        }
        return super.getTransitionSeq(cur, next)
    }

    override fun doFinish() {
        super.doFinish()
        scriptRunner.unsubscribe(this)
        setMowerVisible(false)
    }

    override fun doTick(time: Long) {
        // Refreshed every tick before the base tick, so getAnimSpeed follows the current
        // speedFactor.
        walkSpeed = 1f / speedFactor
        super.doTick(time)
    }

    override fun getAnimSpeed(track: Int, name: String): Float {
        return if (name in animNames) walkSpeed else super.getAnimSpeed(track, name)
    }

    override fun getTurnAnims(anim: String, isTurn: Boolean): String? {
        if (anim == animNames[0] || anim == animNames[4]) {
            return if (isTurn) animNames[3] else null
        }
        if (anim == animNames[2] || anim == animNames[5]) {
            return if (isTurn) "rotation/0" else null
        }
        return super.getTurnAnims(anim, isTurn)
    }

    /**
     * Keeps mowerVisible in step with the prop: true attaches the "mower" prop to the actor, false
     * detaches it.
     */
    private fun setMowerVisible(value: Boolean) {
        mowerVisible = value
        if (mowerVisible) {
            attachProp(0, 0, "mower", null, 0f, -1f, Vector2(-7f, 90f).offset(-162f), Vector2(0f), 0f, -162f)
        } else {
            detachProp("mower")
        }
    }

    inner class MowBehavior(private val dist: Int) : Behavior() {
        override fun getName() = "mows($dist)"
        override fun update(dt: Float) {
            val dir = IntCounter.sign(direction).toFloat()
            val speed = currentAnimSpeed
            // When the animation speed is not positive, a fixed acceleration of 6 replaces
            // currentAnimAccel.
            val accel = if (speed > 0) currentAnimAccel else 6f
            applyForce(Vector2(speed * dir, 0f), accel, dt)
            // This is the distance from where this line's mowing began, because enter stores that
            // point in mowStart.
            val dist = abs(actor.getWorldX() - mowStart.toArray()[0])
            // Uses the same rain and 180-second test as buildScript, so a stretch cut short here
            // is followed by a build that queues the finish sequence.
            if (rained || elapsedTime > 180f || dist >= this.dist) {
                setCmd(EndBehavior())
            }
        }

        override fun enter() {
            // mowStart is reset at each stretch, so with a 75 + 75 split each half is measured
            // from its own starting point.
            mowStart = anchoredWorldPos
            playAnimOnTrack(0, animNames[0], true)
        }
    }

    inner class BeginLineBehavior : Behavior() {
        override fun getName() = "beginLine"
        override fun enter() {
            // Records where the line starts, which buildScript later uses to decide when to
            // turn.
            lineStart = anchoredWorldPos
            setCmd(EndBehavior())
        }
    }

    inner class ShowMowerBehavior(private val visible: Boolean) : Behavior() {
        override fun getName() = "showMower"
        override fun enter() {
            setMowerVisible(visible)
            // Like BeginLineBehavior, this completes inside enter by setting EndBehavior and never
            // runs an update.
            setCmd(EndBehavior())
        }

    }

}
