/*
 * Scripts one short grandpa scene chosen by an action index. buildScript maps the index to an
 * action class, and the router filled in the constructor builds a new behavior of that class. The
 * door actions share ActionBase: it shows the actor beside path point 2, plays his animation
 * together with a door animation, and hides him again when it ends. Feeding instead queues a walk
 * out along a found path, the feed behavior, and the same path walked back.
 */
package app.grandpa

import village.life.VillageLandscape
import village.life.ActorStates

import behavior.ActionRouter
import behavior.Behavior
import behavior.EndBehavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.WaitBehavior

import shading.ColorTransforms
import shading.ColorTransforms as Colors

import geom.ColorTransform4
import math.MathUtil as Easing
import math.Vector3 as V3
import skeleton.Actor

class GrandpaActionScene : PlaySceneBase {
    /**
     * anim plays on the actor's track 0 and doorName on the village door controller. Subclasses
     * only fix these two names and the behavior name.
     */
    abstract inner class ActionBase(private val anim: String, private val doorName: String) : Behavior() {
        override fun start() {
            val pointWorldPos = pathMap.getPoint(2).position
            // He starts 100 units short of point 2 on X, at Y -25 and 2 units further on Z, one
            // pseudo-Z layer above the landscape; update later puts him back at the point's own X
            // and Z with Y 0.
            sprite.setWorldX(pointWorldPos.coords[0] - 100)
            sprite.setWorldY(-25f)
            sprite.setWorldZ(pointWorldPos.coords[1] + 2)
            setDirection(2)
            sprite.setVisible(true)
            sprite.setPseudoZ(VillageLandscape.getPseudoZ() + 1)
            myTrackAnims[0] = ""

            // action animation on the actor, then the door animation followed by the door's idle animation
            playAnimation(0, anim, false)
            villageView.doorController.play(doorName, speedFactor)
            villageView.doorController.queue("idle", speedFactor, true)
            velocity.apply { values[0] = 0f; values[2] = 0f }
        }

        /**
         * Hides the actor and ends once the action animation on track 0 is complete or missing.
         */
        override fun update(dt: Float) {
            val entry = myTrackEntries.get(0)
            if (entry == null || entry.isComplete) {
                val pointWorldPos = pathMap.getPoint(2).position
                sprite.setWorldX(pointWorldPos.coords[0])
                sprite.setWorldY(0f)
                sprite.setWorldZ(pointWorldPos.coords[1])
                sprite.setVisible(false)
                setCmd(EndBehavior())
            }
        }
    }

    /**
     * The one-shot flag is the scene's shared feedReady field, so start resets it; that lets each
     * new instance trigger feeding once.
     */
    inner class FeedChickenAction : Behavior() {
        override fun getName(): String = "feedChicken"

        override fun start() {
            feedReady = true
            playAnimation(0, animNames[1], false)
        }

        override fun update(dt: Float) {
            val trackEntry = myTrackEntries.get(0)
            if (feedReady && trackEntry != null) {
                // Example: on a 2 s track relTime passes 0.15 after 0.3 s, so feed(25) runs on the
                // first update after that, and feedReady then blocks any further calls.
                val relTime = trackEntry.trackTime / trackEntry.trackDuration
                if (relTime > 0.15f) {
                    villageView.chickenController.feed(25)
                    feedReady = false
                }
            }
            updateTrack(0, dt)
        }
    }

    inner class ShakeFistAction : ActionBase(animNames[0], "shake one's fist") {
        override fun getName(): String = "fist"
    }

    inner class GunAction : ActionBase(animNames[3], "go out with a gun") {
        override fun getName(): String {
            return "gun"
        }
    }

    inner class PeepOutAction : ActionBase(animNames[4], "peep_out") {
        override fun getName(): String = "peepOut"
    }

    inner class PeepOutCandleAction : ActionBase(animNames[5], "peep_out_candle") {
        override fun getName(): String = "peepOutCandle"

        /**
         * Unlike ActionBase, a missing track entry ends the behavior at once without moving or
         * hiding the sprite. On completion resetColors is also called after the sprite is hidden.
         */
        override fun update(dt: Float) {
            val trackEntry = myTrackEntries.get(0)
            if (trackEntry == null) {
                setCmd(EndBehavior())
                return
            }
            if (trackEntry.isComplete) {
                val pointWorldPos = pathMap.getPoint(2).position
                sprite.setWorldX(pointWorldPos.coords[0])
                sprite.setWorldY(0f)
                sprite.setWorldZ(pointWorldPos.coords[1])
                sprite.setVisible(false)
                resetColors()
                setCmd(EndBehavior())
            } else {
                val relTime = trackEntry.trackTime / trackEntry.trackDuration
                // t is the product of two smoothStep ramps over relTime, one with edges 0 and
                // about 0.118 and one with edges 1 and about 0.895. candleAlpha then multiplies t
                // by Colors.modulate of the scene clock.
                val t = Easing.smoothStep(relTime, 0f, 0.11818182f) * Easing.smoothStep(relTime, 1f, 0.8954545f)
                val elapsedTime = this@GrandpaActionScene.elapsedTime
                val speed = 30f
                val alpha = 0.25f
                val m = Colors.modulate(elapsedTime, speed, alpha)
                val candleAlpha = t * m
                val candleLight = ColorTransform4(1f, 0.6f, 0.1f, candleAlpha)
                val tone = landscapeView.slotColors
                val cl = Colors.brightness(tone.light.value)
                val st = spineObject.requestColorTransform()
                // bgc is copied before applyTransform is called on st, and it becomes the second
                // mix input weighted by cl, the brightness of the landscape light colour.
                val bgc = ColorTransforms.copy(st)
                val distanceMeters = sprite.getDistanceMeters()
                landscapeView.slotColors.applyTransform(st, distanceMeters, "light")
                // paint light with candle alpha
                spineObject.colorTransform = ColorTransforms.mix(ColorTransforms.tint(st, ColorTransform4(V3(candleLight.components[0] *candleAlpha * 0.5f, candleLight.components[1] *candleAlpha * 0.5f, candleLight.components[2] *candleAlpha * 0.5f), 1f)), bgc, cl)
                spineObject.applyColorTransform()
                // The candle and flame slots get a flat 1.75 tint at candleAlpha. The glare slot
                // gets the candle colour times 1.75, (1.75, 1.05, 0.175), at 60% of candleAlpha.
                spineObject.setSlotColorTransform("candle", ColorTransforms.tint(st, ColorTransform4(V3(1.75f), candleAlpha)), true)
                spineObject.setSlotColorTransform("flame", ColorTransforms.tint(st, ColorTransform4(V3(1.75f), candleAlpha)), true)
                spineObject.setSlotColorTransform("fx_0003_glare_2", ColorTransforms.tint(st, ColorTransform4(V3(candleLight.components[0] *1.75f, candleLight.components[1] *1.75f, candleLight.components[2] *1.75f), candleAlpha * 0.6f)), true)
            }
        }
    }

    private val actionRouter = ActionRouter()

    /**
     * Index into buildScript's class table: 0 is fist, 1 and 2 feed, 3 gun, 4 peep out and 5
     * candle. Any other value makes that array lookup throw.
     */
    private val actionIndex: Int

    constructor(actor: Actor, actionIndex: Int, flags: Int = 0) : super("grandpa_single_action", actor, flags) {
        this.actionIndex = actionIndex
        actionRouter.register(ShakeFistAction::class) { ShakeFistAction() }
        actionRouter.register(FeedChickenAction::class) { FeedChickenAction() }
        actionRouter.register(GunAction::class) { GunAction() }
        actionRouter.register(PeepOutAction::class) { PeepOutAction() }
        actionRouter.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }

    private val animNames = arrayOf("mini_scene/shake_ones_fist", "feed_chicken", "schaman", "mini_scene/go_out_with_a_gun", "mini_scene/peep_out", "mini_scene/peep_out_candle")

    private var feedReady = true

    override fun getMixDuration(cur: String, next: String): Float {
        // The fist, gun and both peep animations start with zero mix time, so they do not
        // crossfade from the previous animation.
        return if (next == animNames[0] || next == animNames[3] || next == animNames[4] || next == animNames[5]) 0f
        else super.getMixDuration(cur, next)
    }

    override fun onBuild() {
    }

    override fun buildScript() {
        val pointWorldPos = pathMap.getPoint(2).position
        sprite.setWorldX(pointWorldPos.coords[0])
        sprite.setWorldZ(pointWorldPos.coords[1] + 2)
        sprite.setVisible(false)

        // path end points to choose from when walking to the action
        val targetPoints = listOf(9, 0, 1, 3)
        val actionClass = arrayOf(ShakeFistAction::class, FeedChickenAction::class, FeedChickenAction::class, GunAction::class, PeepOutAction::class, PeepOutCandleAction::class)[actionIndex]

        if (listOf(ShakeFistAction::class, GunAction::class, PeepOutAction::class, PeepOutCandleAction::class).contains(actionClass)) {
            // no walking needed, just switch to action behavior
            addCmd(actionRouter.create(actionClass))
        } else {
            // walking needed
            val randomPoint = targetPoints.random()
            val lastPathIndex = if (actionClass == FeedChickenAction::class) 20 else randomPoint
            val path =
                pathMap.findPath(anchoredWorldPos, lastPathIndex)
            prepareWalk()
            // The walk skips path[0]. For a path [a, b, c, d] this queues moves to b, c and d, and
            // the return loop below queues c, b and a.
            for (i in 1 until path.size) {
                val motionPoint = path[i]
                addCmd(MoveBehavior(motionPoint, MoveBehavior.Mode.MOVE))
            }
            // start action animation
            addCmd(actionRouter.create(actionClass))
            if (actionClass == FeedChickenAction::class) addCmd(FeedChickenAction()) // feed

            // go back
            for (i in path.size - 2 downTo 0) {
                val motionPoint = path[i]
                addCmd(MoveBehavior(motionPoint, MoveBehavior.Mode.MOVE))
            }
            addCmd(WaitBehavior())
            addCmd(ActorStates.Idle())
        }
        addCmd(FinishBehavior())
    }

    override fun getTurnAnims(walkAnim: String, clockwise: Boolean): String? {
        // Any walk animation equal to one of this scene's animation names turns with rotation/0.
        return if (animNames.any { walkAnim == it }) "rotation/0" else super.getTurnAnims(walkAnim, clockwise)
    }
}
