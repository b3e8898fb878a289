/*
 * Runs the grandpa fishing scene: the character walks to the fishing spot or is placed there, then
 * plays fishing animations chosen by chance on each script rebuild, and leaves after enough scene
 * time has passed. The start route, the catch, the failed catch, the sleep and the exit are queued
 * as behaviours. The behaviours and the scene share fish, trash and glare slot state on the spine
 * object: the catch and fail behaviours show or hide these slots, and so does the sleep path. A
 * golden fish is caught once, with extra glow and ground lighting driven from the animation track
 * time.
 */
package app.grandpa

import skeleton.Actor
import behavior.Behavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.PlayAnimationBehavior
import behavior.WaitBehavior
import app.DebugFlags
import rs.core.event.EventListener
import event.EventController.GameEvent
import shading.ColorTransforms
import math.MathUtil
import interaction.InteractionScript
import kotlin.random.Random
import shading.ColorTransforms as Lighting
import math.Color4 as ColorRgba
import math.MathUtil as Interpolation
import village.life.ActorStates
import village.life.ScriptBase

/**
 * Holds the catch and sleep state for one scene instance, and answers interaction requests while
 * the character sleeps.
 */
class GrandpaFishing(actor: Actor, flags: Int) : PlaySceneBase("grandpa_fishing", actor, flags), EventListener<GameEvent> {
    private var goldCaught: Boolean = false
    private var caughtItem: String = ""
    private var fishAlpha = 1f
    private var trashAlpha = 1f
    private var playerInteracted = false

    init {
        direction = 2
        setSkin("fisherman")
        actor.zOrder = 2
    }

    /**
     * When flag 1 is clear and no golden fish is set, the character resets its pose and walks to 3
     * then 18. Otherwise it jumps straight to 18. A golden fish opens with the catch itself
     * instead of the start animation.
     */
    override fun doStart() {
        scriptRunner.dispatch(TypedCmd("fishing"))
        if (!hasFlag(1) && fishKind != "goldenFish") {
            resetPose()
            this.addCmd(MoveBehavior(3, MoveBehavior.Mode.MOVE))
            this.addCmd(MoveBehavior(18, MoveBehavior.Mode.MOVE))
        } else {
            this.jumpTo(18)
        }
        if (this.fishKind == "goldenFish") {
            this.addCmd(FishingSuccess())
        } else {
            this.addCmd(StartFishing())
        }
    }

    /**
     * Must be set to "goldenFish" before doStart runs, or the golden-fish route is skipped; null
     * takes the normal route.
     */
    var fishKind: String? = null

    override val speedFactor: Float
        get() = DebugFlags.speedScale

    /**
     * Blends into fishing_start and from fishing_finish into walking over 0.9 s, but cuts to
     * fishing_fail with no blend.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "fishing_start") {
            return 0.9f
        } else if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        } else if (next == "fishing_fail") {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    inner class SleepIdle : PlayAnimationBehavior("fishing_sleep_idle") {

        override val stateId: String
            get() = "fishing_sleep_idle"

        override fun onEnter() {
            this@GrandpaFishing.playSound("snore.ogg")
            super.onEnter()
        }
    }

    inner class StartFishing : PlayAnimationBehavior("fishing_start") {

        override val stateId: String
            get() = "startFishing"

        override fun onEnter() {
            this@GrandpaFishing.direction = 2
            super.onEnter()
        }
    }

    inner class StopFishing : PlayAnimationBehavior("fishing_finish") {

        override val stateId: String
            get() = "stopFishing"

        /**
         * Switches the facing to 1 through advance on track 0, where the finish clip plays.
         */
        override fun update(dt: Float) {
            advance(0, dt) {
                this@GrandpaFishing.direction = 1
            }
        }

        override fun onEnter() {
            this@GrandpaFishing.direction = 2
            super.onEnter()
        }
    }

    /**
     * Plays the catch clip; on each frame it drives colour on the fish, glare and bucket slots
     * from the clip's track time.
     */
    inner class FishingSuccess : Behavior() {

        override fun update(dt: Float) {
            if (this@GrandpaFishing.caughtItem == "gold_fish") {
                // 293 / 30 ≈ 9.77 s into the clip, the point where the fish reaches the bucket.
                val fishCatchTime = 293 / 30f
                val entry = checkNotNull(this@GrandpaFishing.trackEntries[0])
                // Glow pulses with scene time, so the fish, the glare and the ground light all
                // brighten and dim together.
                val glow = MathUtil.oscillate(this@GrandpaFishing.elapsedTime, 60f, 0.5f)
                val color = ColorTransforms.copy(this@GrandpaFishing.spineObject.requestColorTransform())
                Lighting.applyLight(this@GrandpaFishing.landscapeView.lightModel, color, this@GrandpaFishing.context.distanceMeters, "light")
                val fishColor = ColorTransforms.multiply(color, ColorRgba(1f, 1f, 1f, glow))
                val trackTime = entry.trackTime
                // Glare follows the fish until the catch time, then moves to the bucket
                if (trackTime < fishCatchTime) {
                    val glareColor = ColorTransforms.multiply(fishColor, ColorRgba(1f, 1f, 1f, 0.75f))
                    this@GrandpaFishing.spineObject.setSlotColorTransform("fish", fishColor, true)
                    this@GrandpaFishing.spineObject.setSlotColorTransform("glare", glareColor, true)
                    this@GrandpaFishing.spineObject.setSlotColorTransform("glare_in_bucket", ColorTransforms.fromAlpha(0f))
                    this@GrandpaFishing.spineObject.setSlotColorTransform("fish_in_bucket", ColorTransforms.fromAlpha(-1f))
                } else {
                    // After the catch time, the bucket glare fades by this progress, scaled to the
                    // same 0.75 cap used for the glare on the line.
                    val bucketProgress = Interpolation.progress(trackTime, entry.trackDuration, fishCatchTime)
                    val glareColor = ColorTransforms.multiply(fishColor, ColorRgba(1f, 1f, 1f, bucketProgress * 0.75f))
                    this@GrandpaFishing.spineObject.setSlotColorTransform("fish_in_bucket", fishColor, true)
                    this@GrandpaFishing.spineObject.setSlotColorTransform("glare", ColorTransforms.fromAlpha(0f))
                    this@GrandpaFishing.spineObject.setSlotColorTransform("glare_in_bucket", glareColor, true)
                    this@GrandpaFishing.applyFishAlpha(-1f)
                }

                if (!DebugFlags.skipGroundLight) {
                    // The ground light fades in between 192 / 30 = 6.4 s and 449 / 30 ≈ 14.97 s of
                    // track time.
                    val fadeIn = Interpolation.ramp(192 / 30f, 449 / 30f, trackTime)
                    val temp = this@GrandpaFishing.spineObject.requestColorTransform()
                    val tempColor = ColorRgba(1f, 0.9f, 0.3f, glow * fadeIn * 0.5f)
                    Lighting.applyLight(this@GrandpaFishing.landscapeView.lightModel, temp, this@GrandpaFishing.context.distanceMeters, "ground")
                    // Adds the warm tint weighted by its alpha to each colour channel, e.g. glow 1
                    // and fadeIn 1 give alpha 0.5 and raise red, green and blue by 0.5, 0.45 and
                    // 0.15.
                    temp[0] += tempColor.components[0] * tempColor.components[3]
                    temp[1] += tempColor.components[1] * tempColor.components[3]
                    temp[2] += tempColor.components[2] * tempColor.components[3]
                    this@GrandpaFishing.spineObject.applyColorTransform()
                }
            } else {
                // For a catch that is not golden, every frame clears both glares and keeps the
                // bucket fish hidden.
                this@GrandpaFishing.spineObject.setSlotColorTransform("glare", ColorTransforms.fromAlpha(0f), true)
                this@GrandpaFishing.spineObject.setSlotColorTransform("glare_in_bucket", ColorTransforms.fromAlpha(0f))
                this@GrandpaFishing.spineObject.setSlotColorTransform("fish_in_bucket", ColorTransforms.fromAlpha(-1f))
            }
            advance(0, dt)
        }

        override fun onEnter() {
            scriptRunner.dispatch(TypedCmd("fishing_success"))
            val entry = playAnimation(0, "fishing_success", false, false)
            // The random pick can be "gold_fish" (one chance in four) even without fishKind set;
            // the golden fish then glows, but the clip does not skip ahead.
            caughtItem = fishTypes.random(Random)
            // The forced golden catch happens once per instance; goldCaught stops later catches
            // from repeating it, and the clip starts 110 / 30 ≈ 3.67 s in.
            if (fishKind == "goldenFish" && !goldCaught) {
                caughtItem = "gold_fish"
                goldCaught = true
                checkNotNull(entry).trackTime = 110 / 30f
            }
            spineObject.setAttachment("fish", caughtItem)
            if (caughtItem == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }
            // The caught fish is shown and the trash is hidden with -1, the same value used to
            // hide "fish_in_bucket".
            applyFishAlpha(1f)
            applyTrashAlpha(-1f)
        }

        override fun onFinish() {
            super.onFinish()
            scriptRunner.setState("fishing_success")
        }

        override val stateId: String
            get() = "fishingSuccess"
    }

    /**
     * Runs once the scene has lasted over 180 s: stop fishing, walk to 2, wait with a 4 s start
     * delay, go idle, then end the scene.
     */
    private fun queueEndActions() {
        this.addCmd(StopFishing())
        this.addCmd(MoveBehavior(2, MoveBehavior.Mode.MOVE))
        this.addCmd(WaitBehavior())
        startDelay = 4f
        this.addCmd(ActorStates.Idle())
        this.addCmd(FinishBehavior())
    }

    inner class FishingFail(name: String) : PlayAnimationBehavior(name) {

        override fun onEnter() {
            super.onEnter()
            // The cola clip always brings up the cola; the plain fail takes any item from
            // catchItems, which can still yield "cola".
            val item = if (this.clip == "fishing_fail_cola") "cola" else catchItems.random(Random)
            for (garbage in trashItems) {
                this@GrandpaFishing.spineObject.setAttachment(garbage, item)
            }
            // The trash just attached is shown in both trash slots and the fish is hidden.
            applyTrashAlpha(1f)
            applyFishAlpha(-1f)
        }

        override val stateId: String
            get() = "fishingFail"
    }

    /**
     * Each rebuild draws a fresh number at each branch, so a step has these odds: idle 0.7, sleep
     * 0.3 × 0.4 = 0.12, failed catch 0.3 × 0.6 × 0.3 = 0.054, catch 0.3 × 0.6 × 0.7 = 0.126. Of
     * the failed catches, 30% use the cola clip.
     */
    override fun buildScript() {
        if (this.elapsedTime > 180f) {
            scriptRunner.setState("fishing")
            this.queueEndActions()
            return
        }
        if (scriptRunner.hasState("fishing_sleep")) {
            // Once the player has interacted, playerInteracted stays set, so every later rebuild
            // in the sleep state keeps sleeping. Otherwise there is a 0.2 chance of waking.
            if (this.playerInteracted || Random.nextFloat() < 0.8f) {
                this.addCmd(SleepIdle())
                return
            }
            this.endSleep()
        }
        val random = Random
        if (random.nextFloat() < 0.7f) {
            this.addCmd(PlayAnimationBehavior("fishing_idle"))
            return
        } else if (random.nextFloat() < 0.4f) {
            this.startSleep()
            return
        } else if (random.nextFloat() < 0.3f) {
            if (random.nextFloat() < 0.3f) {
                this.addCmd(FishingFail("fishing_fail_cola"))
            } else {
                this.addCmd(FishingFail("fishing_fail"))
            }
            return
        }
        this.addCmd(FishingSuccess())
    }

    /**
     * Reacts only to interaction_request events whose source is an InteractionScript. A null
     * source, or a request while not asleep, throws IllegalStateException from the checks.
     */
    override fun onEvent(event: GameEvent) {
        if (event.name == "interaction_request") {
            val receiver = checkNotNull(event.source)
            if (receiver is InteractionScript) {
                this.playerInteracted = true
                check(scriptRunner.hasState("fishing_sleep"))
                scriptRunner.dispatch(GameEvent("interaction_response", this, 1))
            }
        }
    }

    override fun listenForInteractions() {
        scriptRunner.addEventListener("interaction_request", this)
    }

    private fun startSleep() {
        scriptRunner.dispatch(TypedCmd("fishing_sleep"))
        this.playOnce("fishing_sleep_start")
    }

    /**
     * On entering a state while asleep, it fades the fish and trash slots to 0 and detaches both
     * glares, before the base handling runs.
     */
    override fun onStateEnter(v: Behavior) {
        if (this.isSleeping) {
            applyFishAlpha(0f)
            applyTrashAlpha(0f)
            spineObject.setAttachment("glare", "")
            spineObject.setAttachment("glare_in_bucket", "")
        }
        super.onStateEnter(v)
    }

    private fun endSleep() {
        scriptRunner.setState("fishing_sleep")
        this.playOnce("fishing_sleep_end")
    }

    /**
     * Keeps colour at 1, puts alpha in the fourth entry and leaves the other four entries at 0;
     * the same transform is used for the trash slots.
     */
    private fun applyFishAlpha(alpha: Float) {
        this.fishAlpha = alpha
        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
    }

    private fun applyTrashAlpha(alpha: Float) {
        this.trashAlpha = alpha
        for (garbage in trashItems) {
            spineObject.setSlotColorTransform(garbage, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
        }
    }

    override fun subscribe() {
        scriptRunner.register(this)
    }

    companion object {
        /**
         * Names used both as slot names for transforms and as the slots that failed catches attach
         * items to.
         */
        private val trashItems = listOf("garbage", "garbage2")
        private val catchItems = listOf("banka", "boot", "cola")
        /**
         * Attachment names for the fish slot; "gold_fish" turns on the glare handling in
         * FishingSuccess.
         */
        private val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
