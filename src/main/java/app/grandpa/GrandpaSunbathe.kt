/*
 * Puts grandpa at a random sunbathing spot, then builds a short script each time the previous one
 * runs out, picking a weighted random pose. After rain or more than 120 seconds, it leaves the
 * stomach pose if needed, plays the end clip and returns to idle. The season is chosen at random
 * when the scene is created. Rain events, subscribed in doStart, set a flag that the next
 * buildScript reads.
 */
package app.grandpa

import skeleton.Actor
import village.life.ActorStates
import behavior.FinishBehavior
import behavior.PlayAnimationBehavior
import behavior.ChangeStateBehavior
import behavior.MoveBehavior
import behavior.WaitBehavior
import app.random.WeightedPicker
import event.EventController.GameEvent
import math.Vector2
import rs.core.event.EventListener
import kotlin.random.Random

class GrandpaSunbathe(actor: Actor, flags: Int = 0) : PlaySceneBase("grandpa_sunbathe", actor, flags), EventListener<GameEvent> {
    private var rained = false
    private val scaleValue = 0.75f / speedFactor
    /**
     * Index 0 is the start clip and index 1 the end clip, while 2 and 3 are back idles. After 4 or
     * 5 the script treats grandpa as on his stomach, and 6 is played to leave that pose.
     */
    private val sunbatheAnims = arrayOf("sunbathe/start", "sunbathe/end", "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")

    init {
        setSeason(PlaySceneBase.seasonIds().random(Random))
    }

    /**
     * The stomach clips and both rotation clips are excluded from state animations.
     */
    override fun isStateAnim(baseAnim: String) = if (listOf(this.sunbatheAnims[4], this.sunbatheAnims[5], this.sunbatheAnims[6]).contains(baseAnim)) {
        false
    } else {
        super.isStateAnim(baseAnim)
    }

    override fun onDispose() {
        super.onDispose()
        eventBus.unsubscribe(this)
    }

    override fun buildScript() {
        // Decided by the last clip on track 0.
        val onStomach = listOf(this.sunbatheAnims[4], this.sunbatheAnims[5]).contains(trackAnims[0])
        if (rained || elapsedTime > 120.0f) {
            if (onStomach) {
                addCmd(PlayAnimationBehavior(this.sunbatheAnims[6]))
            }
            addCmd(PlayAnimationBehavior(this.sunbatheAnims[1]))
            addCmd(ChangeStateBehavior(2))
            addCmd(WaitBehavior())
            addCmd(ActorStates.Idle())
            addCmd(FinishBehavior())
        } else if (onStomach) {
            // Weights 3 to 1 give a 75% chance of staying on the stomach and 25% of rolling back.
            if (WeightedPicker(arrayOf(Pair(3.0f, 0), Pair(1.0f, 1))).pick() == 0) {
                addCmd(PlayAnimationBehavior(this.sunbatheAnims[4]))
            } else {
                addCmd(PlayAnimationBehavior(this.sunbatheAnims[6]))
            }
        } else {
            // Weights 2, 2 and 1 give 40% for each back idle and 20% for rolling onto the stomach.
            when (WeightedPicker(arrayOf(Pair(2.0f, 0), Pair(2.0f, 1), Pair(1.0f, 2))).pick()) {
                0 -> addCmd(PlayAnimationBehavior(this.sunbatheAnims[2]))
                1 -> addCmd(PlayAnimationBehavior(this.sunbatheAnims[3]))
                else -> addCmd(PlayAnimationBehavior(this.sunbatheAnims[5]))
            }
        }
    }

    override fun doStart() {
        var pathIndex: Int
        var offset: Vector2
        // Factor lies in [0.4, 0.6). For example, in case 0 with point 0 at (0,0), point 2 at
        // (100,0) and a factor of 0.5, the offset is (50,0). The last case with a factor of 0.4
        // gives (20,100).
        val factor = (random.nextFloat() * 0.2f) + 0.4f
        when (random.nextInt(3)) {
            0 -> {
                pathIndex = 0
                offset = pathMap[2].position().minus(pathMap[0].position()).times(factor)
            }
            1 -> {
                pathIndex = 1
                offset = pathMap[3].position().minus(pathMap[1].position()).times(factor)
            }
            else -> {
                pathIndex = 0
                offset = Vector2(50.0f * factor, 100.0f)
            }
        }
        if (hasFlag(1)) {
            spawnWithOffset(pathIndex, offset.copy())
            if (pathIndex != 0) {
                setDirection(1)
            }
        } else {
            resetCmds()
            // Path 1 is reached through point 3 first.
            if (pathIndex == 1) {
                addCmd(MoveBehavior(3, MoveBehavior.Mode.MOVE))
            }
            val move = MoveBehavior(pathIndex, MoveBehavior.Mode.MOVE_OFFSET)
            move.setOffset(offset.copy())
            addCmd(move)
        }
        // The start clip is queued after both spawn and walk so that grandpa lies down on arrival.
        addCmd(PlayAnimationBehavior(this.sunbatheAnims[0]))
        super.doStart()
        eventBus.subscribe("rain", this)
    }

    override fun onEvent(evt: GameEvent) {
        if (evt.type == "rain") {
            rained = true
        }
    }

    override fun getAnimSpeed(i: Int, name: String): Float {
        // All seven sunbathe clips play at 0.75 divided by speedFactor.
        for (anim in this.sunbatheAnims) {
            if (anim == name) {
                return this.scaleValue
            }
        }
        return super.getAnimSpeed(i, name)
    }

    override fun getTurnAnims(walkAnim: String, rotate: Boolean): String? {
        // Leaving with the end clip turns with "rotation/0" when rotating and uses no turn clip
        // otherwise.
        return if (walkAnim == this.sunbatheAnims[1]) {
            if (rotate) "rotation/0" else null
        } else {
            super.getTurnAnims(walkAnim, rotate)
        }
    }
}
