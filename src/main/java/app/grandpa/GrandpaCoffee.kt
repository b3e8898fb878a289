/*
 * Runs a scene in which the actor sits on a bench with coffee, walking to or spawning at a spot by
 * path node 34 and then looping random coffee idles until it gets up and leaves. The cup is
 * handled in two ways: a "cup_of_coffee" attachment switched through cupShown, and a separate cup
 * skeleton whose walking track fades in with the actor's speed. doStart queues the entry, the sit
 * and the first idle, subscribes to "rain" and posts a sticky "grandpa_coffee" event. Each onBuild
 * then queues either one more idle or the leave sequence, chosen by the rained flag and
 * elapsedTime. doFinish undoes the subscription, the event, the skeleton and the attachment.
 */
package app.grandpa

import skeleton.Actor
import skeleton.AnimationRequest
import behavior.Behavior
import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.SpeakBehavior
import behavior.WaitBehavior
import character.CharacterHandle
import rs.core.event.EventListener
import event.EventController.GameEvent
import math.MathUtil
import math.Vector2
import rs.lib.mp.spine.SpineObject
import village.life.ActorStates

class GrandpaCoffee(actor: Actor, private val mood: CharacterHandle, flags: Int = 0) : PlaySceneBase("grandpa_coffee", actor, flags), EventListener<Any> {
    /**
     * Separate cup skeleton, loaded in onStart and disposed in doFinish.
     */
    private var cup: Actor? = null

    private val cupSpine: SpineObject?
        get() = this.cup?.spine

    /**
     * The setter acts only when the value changes, so repeated assignments never add or remove the
     * attachment twice.
     */
    private var cupShown = false
        set(value) {
            if (value == field) return

            field = value

            if (value) {
                showAttachment(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
            } else {
                removeAttachment("cup_of_coffee")
            }
        }

    /**
     * Reciprocal of speedFactor, so a speedFactor of 2 gives 0.5; getAnimSpeed applies it only to
     * names in anims.
     */
    private val animSpeed: Float = 1 / speedFactor
    private var rained = false
    /**
     * Index 0 is the sitting pose used by SitAction, GetUpAction and the mix and turn rules;
     * indexes 1 to 3 are coffee idles that IndexedAction picks by position.
     */
    private val anims = arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")

    init {
        autoFacing = false
        setWalkScale(0.65f)
        relatedActors.add(villageView.mainActor)
    }

    /**
     * Casts every incoming event to GameEvent and passes it on.
     */
    override fun onEvent(event: Any) {
        onRainEvent(event as GameEvent)
    }

    fun onRainEvent(e: GameEvent) {
        if (e.type == "rain") {
            rained = true

            // Drops queued idles so that the speech and the next build's leave sequence are not
            // held up behind them.
            removeCmd { it is IndexedAction }
            addCmd(SpeakBehavior("run"))
        }
    }

    override fun onStart() {
        super.onStart()

        // In the load callback, track 0 loops "idle" and track 1 loops "idle_walk" at alpha 0;
        // doTick later raises that alpha.
        cup = loadSkeleton("cup_of_coffee", "idle", 1f) {
            cupSpine?.setDefaultMix(0.5f)
            cupSpine?.setAnimation(0, "idle", true)
            cupSpine?.setAnimation(1, "idle_walk", true)?.setAlpha(0f)
        }
    }

    /**
     * Repeating the sit animation blends over 0.1; switching into sit or "coffee/idle_sniff" cuts
     * with no blend; every other pair uses the base duration.
     */
    override fun getMixDuration(fromAnimation: String, toAnimation: String): Float {
        if (fromAnimation == toAnimation && fromAnimation == this.anims[0]) {
            return 0.1f
        } else if (setOf(this.anims[0], this.anims[3]).contains(toAnimation)) {
            return 0f
        }

        return super.getMixDuration(fromAnimation, toAnimation)
    }

    override fun doFinish() {
        this.cup?.dispose()

        removeAttachment("cup_of_coffee")

        scriptRunner.unsubscribe(this)
        // Removes the sticky event posted in doStart.
        scriptRunner.removeEvent("grandpa_coffee")

        super.doFinish()
    }

    override fun onBuild() {
        // Either rain or an elapsedTime above 180 switches every later build to leaving.
        if (rained || this.elapsedTime > 180) {
            // GetUpAction shows the cup again before the state change, wait, leave and finish are
            // queued.
            addCmd(GetUpAction())
            addCmd(ChangeStateBehavior(2))
            addCmd(WaitBehavior())
            addCmd(ActorStates.LeaveBehavior())
            addCmd(FinishBehavior())
        } else {
            // The index must stay inside the four entries of anims.
            addCmd(IndexedAction(random.nextInt(1, 4)))
        }
    }

    override fun doStart() {
        direction = 1

        // The target keeps the actor's current stage x and uses 65 on the second axis.
        val p = Vector2(this.villageView.stage.getX(this.actor), 65f)

        if (hasFlag(1)) {
            spawnWithOffset(34, p)
        } else {
            enterScene()

            // A reset is queued only while mood is active and no reset has been done yet.
            if (this.mood.isActive() && !isResetDone()) {
                addCmd(PlaySceneBase.ResetBehavior())
            }

            val b = MoveBehavior(34, MoveBehavior.Mode.MOVE_OFFSET)
            b.setOffset(p)
            addCmd(b)
        }

        addCmd(SitAction())
        // Index 3 makes "coffee/idle_sniff" the first idle after sitting.
        addCmd(IndexedAction(3))

        cupShown = true

        scriptRunner.subscribe("rain", this)
        scriptRunner.post(GameEvent("grandpa_coffee", this, sticky = true))
    }

    override fun doTick(timeMs: Long) {
        super.doTick(timeMs)

        // Cup walk-track alpha is speed divided by 1.5, clamped to 0..1: a velocity length of 0.75
        // gives 0.5, 1.5 or more gives 1, and standing still gives 0.
        cupSpine?.state?.getCurrent(1)?.alpha = MathUtil.clamp(this.velocity.length() / 1.5f, 0f, 1f)
    }

    override fun getAnimSpeed(trackIndex: Int, animName: String) = if (animName in this.anims) this.animSpeed else super.getAnimSpeed(trackIndex, animName)

    /**
     * For the sit animation, "rotation/0" is returned only when currentTimeUp is true, otherwise
     * null; other animations use the base rule.
     */
    override fun getTurnAnims(animName: String, currentTimeUp: Boolean): String? {
        return if (animName == this.anims[0]) {
            if (currentTimeUp) "rotation/0" else null
        } else {
            super.getTurnAnims(animName, currentTimeUp)
        }
    }

    /**
     * Hides the cup attachment, plays anims[animIndex] once on track 0, then advances track 0 and
     * the attachments on each tick.
     */
    inner class IndexedAction(private val animIndex: Int) : Behavior() {
        private val label = "action($animIndex)"

        override fun getName() = this.label

        override fun onTick(delta: Float) {
            tickTrack(0, delta)

            this@GrandpaCoffee.updateAttachments(delta)
        }

        override fun onBegin() {
            cupShown = false

            this@GrandpaCoffee.playAnimation(0, this@GrandpaCoffee.anims[this.animIndex], false)
        }
    }

    /**
     * Plays the sit animation once on track 0 and advances it and the attachments on each tick.
     */
    inner class SitAction : Behavior() {
        private val label = "sit"

        override fun getName() = this.label

        override fun onTick(delta: Float) {
            tickTrack(0, delta)

            this@GrandpaCoffee.updateAttachments(delta)
        }

        override fun onBegin() {
            this@GrandpaCoffee.playAnimation(0, this@GrandpaCoffee.anims[0], false)
        }
    }

    /**
     * Shows the cup attachment again and sets the sit animation on track 0 through an
     * AnimationRequest.
     */
    inner class GetUpAction : Behavior() {
        private val label = "getup"

        override fun getName() = label

        override fun onTick(delta: Float) {
            tickTrack(0, delta)

            this@GrandpaCoffee.updateAttachments(delta)
        }

        override fun onBegin() {
            cupShown = true

            this@GrandpaCoffee.setTrackAnimation(0, AnimationRequest(this@GrandpaCoffee.anims[0], false, false, true))
        }
    }
}
