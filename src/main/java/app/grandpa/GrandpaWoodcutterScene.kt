/*
 * Scripts grandpa chopping wood. buildScript queues a seeded random series of chop, fail, idle and
 * sweat animations sized by the mood's intensity, then the finish, firewood collection and a walk
 * back to path point 2. onStart loads a hidden firewood actor, which the collect step attaches and
 * doFinish releases. After the script is built the scene listens for rain, and a rain event
 * cancels the animation commands.
 */
package app.grandpa

import village.life.ActorStates

import behavior.Behavior
import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.PlayAnimationBehavior
import behavior.WaitBehavior

import shading.ColorTransforms

import kotlin.math.max

import math.Vector2

import app.random.Randoms

import event.EventController.GameEvent
import rs.core.event.EventListener

import character.CharacterHandle
import skeleton.Actor
import skeleton.AnimationRequest

import kotlin.random.Random

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaWoodcutterScene(actor: Actor, private val mood: CharacterHandle, flags: Int = 0) : PlaySceneBase("grandpa_woodcutter", actor, flags), EventListener<Any> {
    private val animNames = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")

    /**
     * getAnimSpeed returns this for the chop, fail and collect animations, so with speedFactor 2
     * they play at 0.5.
     */
    private var chopDuration = 1f / speedFactor

    override fun onStart() {
        super.onStart()
        val fwStack = Actor(landscapeView)
        fwStack.setVisible(false)
        fwStack.setName("firewood")
        fwStack.setSpineDir("grandpa")
        fwStack.setAtlasName("grandpa")
        fwStack.setSkeletonNames(arrayOf("firewood.skel"))
        fwStack.setAnimationName("animation")
        fwStack.scale = 1f
        // The load finishes through a callback, and the firewood is added to the village container
        // only if the view has not been disposed by then.
        fwStack.load { _: Actor ->
            val view = villageView
            if (!view.isDisposed) {
                view.container.addChild(fwStack)
            }
        }
    }

    override fun getAnimSpeed(e: Int, name: String): Float {
        return when (name) {
            "woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_collect" -> chopDuration
            else -> super.getAnimSpeed(e, name)
        }
    }

    override fun getTurnAnims(walkAnim: String, clockwise: Boolean): String? {
        return when (walkAnim) {
            "woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect" -> "rotation/0"
            else -> super.getTurnAnims(walkAnim, clockwise)
        }
    }

    override fun setTrackAnimation(trackIndex: Int, data: AnimationRequest): SpineTrackEntry? {
        val entry = super.setTrackAnimation(trackIndex, data)
        // Every slot in PlaySceneBase.slotNames gets uniform(1) when the new animation is
        // animPrefix/0 and uniform(-1) for any other animation.
        val useTransform = data.name == "$animPrefix/0"
        val t = if (useTransform) 1f else -1f
        for (mark in PlaySceneBase.slotNames) {
            spineObject.setSlotColorTransform(mark, ColorTransforms.uniform(t))
        }
        return entry
    }

    override fun doFinish() {
        super.doFinish()
        scriptRunner.removeListener(this)
        releaseActor("firewood")
    }

    /**
     * Stops the chopping animations once it starts raining.
     */
    override fun onEvent(event: Any) {
        onRainEvent(event as GameEvent)
    }

    fun onRainEvent(event: GameEvent) {
        if (event.type != "rain") return
        // The predicate matches only PlayAnimationBehavior and ChopWoodAction commands, so the
        // collect, state and movement commands do not match.
        cancelCmds { it is PlayAnimationBehavior || it is ChopWoodAction }
    }

    override fun buildScript() {
        val mat = pathMap.getPoint(2)
        val wp = mat.position
        sprite.setWorldX(wp.coords[0])
        sprite.setWorldZ(wp.coords[1] + 2)
        sprite.setVisible(false)
        // With this flag the scene jumps straight to state 35. Otherwise it prepares walking,
        // queues a reset if the mood is active and not yet reset, and then changes to state 35.
        if (hasFlag(
                WAIT_FOR_RAIN
            )
        ) {
            jumpTo(35)
        } else {
            prepareWalk()
            if (mood.isActive && !isResetDone()) {
                addCmd(ResetBehavior())
            }
            addCmd(ChangeStateBehavior(35))
        }
        addCmd(PlayAnimationBehavior(animNames[0])) // chop wood start
        // The generator is seeded from Randoms.get(), so a given seed always yields the same chop
        // sequence.
        val r = Random(
            Randoms.get()
        )
        // For example, intensity 0.5 gives max(9, 8), so 9 chops.
        var n = max(
            (18 * mood.intensity).toInt(), 8)
        for (i in 0 until n) {
            // nextInt(0, 5) yields 0 to 4. Values 0 and 1 each pick a fail variant with a 1 in 5
            // chance, and 2 to 4 give a clean chop, 3 in 5.
            when (r.nextInt(0, 5)) {
                0 -> addCmd(
                    ChopWoodAction(
                        "woodcutter/choop_wood_fail",
                        "chop_fail.ogg"
                    )
                )
                1 -> addCmd(
                    ChopWoodAction(
                        "woodcutter/choop_wood_fail_2",
                        "chop_fail.ogg"
                    )
                )
                else -> {
                    addCmd(
                        ChopWoodAction(
                            "woodcutter/choop_wood",
                            "chop.ogg"
                        )
                    )
                    // idle
                    if (mood.level == 1 || mood.level == 2 && r.nextFloat() < .33f) {
                        addCmd(PlayAnimationBehavior("woodcutter/choop_wood_idle"))
                    }
                }
            }
            // The sweat chance after each chop is half the square root of 1 minus intensity:
            // intensity 0 gives 0.5, 0.75 gives 0.25 and 1 gives 0.
            val t = Math.sqrt((1 - mood.intensity).toDouble()).toFloat() * .5f
            if (r.nextFloat() < t) {
                addCmd(PlayAnimationBehavior(animNames[2])) // chop wood sweat
            }
        }
        addCmd(PlayAnimationBehavior(animNames[1])) // chop wood finish
        addCmd(CollectFirewoodAction())
        addCmd(ActorStates.TargetBehavior(2))
        addCmd(ChangeStateBehavior(2))
        addCmd(MoveBehavior(2, MoveBehavior.Mode.MOVE))
        addCmd(WaitBehavior())
        addCmd(ActorStates.Idle())
        addCmd(FinishBehavior())
        scriptRunner.addListener("rain", this)
    }

    inner class ChopWoodAction(private val animName: String, private val soundName: String) : PlayAnimationBehavior(animName) {
        override fun start() {
            val entry = this@GrandpaWoodcutterScene.playAnimation(0, animName, false)
            // Only Spine events named snd play this action's sound; all other event types and
            // names are ignored.
            entry?.setListener { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                if (type == SpineTrackEntry.EVENT) {
                    if (eventName == "snd") {
                        addEventAction(playSound(soundName))
                    }
                }
            }
        }
    }

    inner class CollectFirewoodAction : Behavior() {
        override fun getName(): String = "collect"

        override fun start() {
            this@GrandpaWoodcutterScene.playAnimation(0, "woodcutter/choop_wood_collect", false)
        }
        override fun update(dt: Float) {
            // The callback passed to updateTrackWith attaches the actor named firewood, which was
            // loaded in onStart.
            updateTrackWith(0, dt) {
                attachActor(0, 2, "firewood", null, 0f, 1f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
            }
        }
    }

    companion object {
        const val WAIT_FOR_RAIN = 1
    }
}
