/*
 * Runs a fetch game between the scene's actor and the village dog: a stick thrown into the dog's
 * mouth or over it, a sausage treat, petting, then an ending. onStart announces the game and loads
 * the stick and sausage skeletons, and doStart brings the actor into place facing the dog. onBuild
 * picks the next round from the dog script's idle state, the horizontal gap to the dog and
 * throwsLeft, and queues one of the inner Behavior tasks. Those tasks move the stick and sausage
 * actors each frame through the shared progress, stickVisible and throwsLeft fields. endRequested
 * makes onBuild queue the ending, and gameEnded keeps onDispose from sending the finish event a
 * second time.
 */
package app.grandpa

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.life.ActorStates
import skeleton.Actor
import skeleton.AnimationRequest
import behavior.Behavior
import behavior.ChangeStateBehavior
import behavior.EndBehavior
import behavior.FinishBehavior
import behavior.ToggleBehavior
import behavior.WaitBehavior
import hh.DogActor
import village.life.dog.DogScript
import event.EventController as ScriptRunner
import math.MathUtil
import math.Vector2
import character.CharacterHandle
import shading.ColorTransforms as ColorUtil
import app.random.Randoms as RandomUtil

/**
 * Bit 1 of flags makes doStart spawn the actor instead of walking it into place; bit 2 lets
 * doStart go ahead even when the dog is not ready.
 */
class DogFetchScene(actor: Actor, private val mood: CharacterHandle, flags: Int) : PlaySceneBase("grandpa_dog_play", actor, flags) {
    /**
     * Hides the stick, marks the game as ended and sends "dog_fetch_finish" before queuing
     * EndBehavior; update then hands track 0 to waitForTrack.
     */
    inner class EndGameTask : Behavior() {
        override fun getName() = "endGame"

        override fun onEnter() {
            this@DogFetchScene.lookAt(ActorStates.LookMode.RANDOM)
            this@DogFetchScene.stickActor?.isVisible = false
            this@DogFetchScene.gameEnded = true
            this@DogFetchScene.scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_finish", this@DogFetchScene))
            this@DogFetchScene.setCmd(EndBehavior(true))
        }

        override fun update(dt: Float) {
            waitForTrack(0, dt)
        }
    }

    /**
     * Plays the second entry of animationNames on track 0 while the actor looks around at random.
     */
    inner class PetHeadTask : Behavior() {
        override fun getName() = "petHead"

        override fun onEnter() {
            this@DogFetchScene.lookAt(ActorStates.LookMode.RANDOM)
            this@DogFetchScene.setTrackAnimation(0, AnimationRequest(this@DogFetchScene.animationNames[1], false, false, false, 1.0f))
        }

        override fun update(dt: Float) {
            waitForTrack(0, dt)
        }
    }

    /**
     * Uses up one throw, turns the sausage slot tint on and zeroes all three velocity components
     * before the sausage animation starts on track 0.
     */
    inner class SausageTask : Behavior() {
        override fun getName() = "sausage"

        override fun onEnter() {
            throwsLeft -= 1
            this@DogFetchScene.applySosiskaTint(true)
            val currentVelocity = this@DogFetchScene.velocity
            currentVelocity.values().set(0, 0.0f)
            currentVelocity.values().set(1, 0.0f)
            currentVelocity.values().set(2, 0.0f)
            this@DogFetchScene.startAnimation(0, this@DogFetchScene.animationNames[2], false)
        }

        /**
         * Returns false while track 0 is still playing. On the first call after it completes, it
         * clears the tint and puts the sausage at the "sosiska" bone plus stickHandOffset. Later
         * calls ease it towards its resting scale and height, and the method returns true once the
         * scale is within 0.01 of 0.70312494.
         */
        private fun moveSausage(scene: DogFetchScene, dt: Float): Boolean {
            val entry = scene.trackEntries[0]
            val sosiska = checkNotNull(scene.getSosiskaActor())
            if (entry == null || entry.isComplete) {
                val anchor = scene.spineActor.bonePosition("sosiska")
                if (sosiska.isVisible) {
                    // Ease the scale and height towards their resting values
                    val decay = exp(-dt * 1.0f)
                    // With dt = 0.1 the decay is about 0.905, so a scale gap of 0.08 drops to
                    // 0.0724; the gap falls under 0.01 after about 2 seconds.
                    sosiska.scale = (sosiska.scale - 0.70312494f) * decay + 0.70312494f
                    val worldY = sosiska.worldY
                    // The resting height is the bone's y plus the hand offset's y (5) plus 6,
                    // which is 11 units above the bone.
                    val targetY = anchor.coords()[1] + DogFetchScene.stickHandOffset.coords()[1] + 6.0f

                    sosiska.worldY = targetY + (worldY - targetY) * decay
                    if (abs(sosiska.scale - 0.70312494f) < 0.01f) {
                        return true
                    }
                } else {
                    scene.applySosiskaTint(false)
                    sosiska.isVisible = true
                    sosiska.worldPositionXY = anchor.add(DogFetchScene.stickHandOffset)
                    sosiska.worldZ = scene.actor.worldZ
                }
            }
            return false
        }

        override fun update(dt: Float) {
            // moveSausage's result is handed to runUntil on every frame.
            runUntil(dt) { moveSausage(this@DogFetchScene, dt) }
        }
    }

    /**
     * Open so that ThrowOverTask reuses its onEnter setup and falls back to its update while its
     * own stick is not flying.
     */
    open inner class ThrowInMouthTask : Behavior() {
        override fun getName() = "throwInMouth"

        private fun onStickEvent(
            scene: DogFetchScene,
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            name: String,
        ) {
            // The stick is revealed only by the spine event named "stick", so the flight code runs
            // only after that event fires.
            if (type == SpineTrackEntry.EVENT && name == "stick") {
                scene.stickVisible = true
                scene.getStickActor()?.isVisible = true
            }
        }

        /**
         * Hooked to the dog script's catchSignal in onEnter, so the stick disappears when the dog
         * reports a catch.
         */
        private fun onStickDone(scene: DogFetchScene) {
            scene.stickVisible = false
            scene.getStickActor()?.isVisible = false
        }

        override fun onEnter() {
            if (this@DogFetchScene.isEndRequested()) {
                this@DogFetchScene.setCmd(EndBehavior(true))
                return
            }
            // throwsLeft can drop to zero or below; onBuild then switches to petting and
            // ending.
            throwsLeft -= 1
            progress = 0.0f
            stickVisible = false
            // The listener lives on this track entry, so only the throw animation's own "stick"
            // event can start the flight.
            val entry = playAnimation(0, this@DogFetchScene.animationNames[0], false, true)
            if (entry != null) {
                entry.setListener { state, type, trackEntry, name -> onStickEvent(this@DogFetchScene, state, type, trackEntry, name) }
            }
            val dogScript = checkNotNull(findDogScript())
            // Clearing the signal first leaves exactly one catch handler, so handlers do not pile
            // up across repeated throws.
            dogScript.catchSignal.removeAll()
            dogScript.catchSignal.add { onStickDone(this@DogFetchScene) }
        }

        /**
         * Has three phases: the stick is in flight while stickVisible is true; the task ends once
         * a flight has happened or the dog is idle; otherwise the stick is held at the mouth
         * before the "stick" event.
         */
        private fun updateThrowInMouth(dt: Float) {
            if (this@DogFetchScene.isEndRequested()) {
                this@DogFetchScene.setCmd(EndBehavior(true))
                return
            }
            if (stickVisible) {
                val dogScript = checkNotNull(findDogScript())
                val entry = checkNotNull(dogScript.trackEntries[0])
                val trackTime = entry.trackTime
                // Time left until the dog's catch frame
                val timeLeft = (30 / 30.0f - trackTime) / entry.timeScale
                val actorPosition = Vector2(this@DogFetchScene.actor.worldX, this@DogFetchScene.actor.worldY)
                val startPosition = actorPosition.add(DogFetchScene.stickStartPosition)
                val endPosition = Vector2(dogScript.actor.worldX, dogScript.actor.worldY).sub(DogFetchScene.pivotPosition)
                // Each step covers dt/timeLeft of the remaining gap, so progress moves linearly
                // and reaches 1 at the catch frame. With trackTime 0.5, timeScale 1 and dt 0.1,
                // progress goes from 0 to 0.2; on the next step timeLeft is 0.4 and progress
                // becomes 0.2 + 0.8 × 0.25 = 0.4.
                progress += (1.0f - progress) * dt / timeLeft
                val position = startPosition.add(endPosition.sub(startPosition).mul(progress))
                val stick = checkNotNull(this@DogFetchScene.getStickActor())
                stick.worldX = position.coords()[0]
                stick.worldY = position.coords()[1]
                stick.worldZ = this@DogFetchScene.actor.worldZ
                val scaleRange = DogFetchScene.stickScale
                // Both ends of stickScale are 0.75, so the scale stays at 0.75 for the whole
                // flight.
                stick.scale = scaleRange.coords()[0] + (scaleRange.coords()[1] - scaleRange.coords()[0]) * progress
                val rotationRange = DogFetchScene.mouthThrowRotation
                // The angle goes in degrees from -37 to -397, one full backward turn, and is then
                // turned into radians; at progress 0.5 it is -217 degrees.
                stick.rotation = (rotationRange.coords()[0] + (rotationRange.coords()[1] - rotationRange.coords()[0]) * progress) * 0.017453292f
                if (progress >= 1.0f) {
                    stickVisible = false
                    stick.isVisible = false
                    this@DogFetchScene.scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_catch", this@DogFetchScene))
                }
            } else if (progress > 1.0E-6f || (findDogScript()?.isIdle == true)) {
                this@DogFetchScene.setCmd(EndBehavior(true))
            } else {
                updateStickPosition(dt)
            }
        }

        override fun update(dt: Float) {
            updateThrowInMouth(dt)
        }
    }

    /**
     * Flies the stick over the dog to a point set by targetX, which onBuild picks between -120 and
     * 120. Until the "stick" event fires, it defers to the inherited mouth-throw logic.
     */
    inner class ThrowOverTask(private val targetX: Float) : ThrowInMouthTask() {
        override fun getName() = "throwOver"

        private fun updateThrowOver(dt: Float) {
            if (this@DogFetchScene.isEndRequested()) {
                this@DogFetchScene.setCmd(EndBehavior(true))
                return
            }
            if (stickVisible) {
                val actorPosition = Vector2(this@DogFetchScene.actor.worldX, this@DogFetchScene.actor.worldY)
                val startPosition = actorPosition.add(DogFetchScene.stickStartPosition)
                val endPosition = pathMap.node(5).point().position()
                // The landing x is path node 5's x minus targetX + 40, at height 0; with node x
                // 600 and targetX 20 the stick lands at x 540.
                endPosition.coords()[0] = endPosition.coords()[0] - (targetX + 40.0f)
                endPosition.coords()[1] = 0.0f
                // Unlike the mouth throw, this flight takes a fixed 1 second, and progress is
                // clamped to 0..1.
                progress += dt / 1.0f
                progress = min(max(progress, 0.0f), 1.0f)
                val position = startPosition.add(endPosition.sub(startPosition).mul(progress))
                val stick = checkNotNull(this@DogFetchScene.getStickActor())
                stick.worldX = position.coords()[0]
                stick.worldY = position.coords()[1]
                stick.worldZ = this@DogFetchScene.actor.worldZ
                val scaleRange = DogFetchScene.stickScale
                stick.scale = scaleRange.coords()[0] + (scaleRange.coords()[1] - scaleRange.coords()[0]) * progress
                val rotationRange = DogFetchScene.overThrowRotation
                // It turns from 143 to -540 degrees, 683 degrees backward over the flight.
                stick.rotation = (rotationRange.coords()[0] + (rotationRange.coords()[1] - rotationRange.coords()[0]) * progress) * 0.017453292f
                if (progress >= 1.0f) {
                    stickVisible = false
                    this@DogFetchScene.setCmd(EndBehavior(true))
                }
            } else {
                // Runs ThrowInMouthTask.update, which holds the stick at the mouth or ends the
                // task.
                super.update(dt)
            }
        }

        override fun update(dt: Float) {
            updateThrowOver(dt)
        }
    }

    companion object {
        /**
         * An inclusive range of 3 to 5, used to seed throwsLeft.
         */
        private val throwCountRange = IntRange(3, 5)
        private val mouthOffset = Vector2(-45.0f, 0.0f)
        private val rightOffset = Vector2(45.0f, 5.0f)
        private val stickStartPosition = Vector2(-95.0f, -83.0f)
        private val pivotPosition = Vector2(-36.0f, 70.0f)
        private val petPosition = Vector2(-45.0f, -0.0f)
        private val mouthThrowRotation = Vector2(-37.0f, -397.0f)
        private val stickScale = Vector2(0.75f, 0.75f)
        private val stickHandOffset = Vector2(-9.0f, 5.0f)
        private val baseAngle = stickHandOffset.coords()[0].toInt() - 90
        private val overThrowRotation = Vector2(143.0f, -540.0f)
    }

    /**
     * Fraction from 0 to 1 of the current stick flight; ThrowInMouthTask.onEnter resets it.
     */
    private var progress = 0.0f
    /**
     * Set by the "stick" spine event and cleared when the flight finishes or the dog catches the
     * stick.
     */
    private var stickVisible = false
    /**
     * Set from outside through setEndRequested; onBuild reads it and clears it.
     */
    private var endRequested = false
    private var gameEnded = false
    private var stickActor: Actor? = null
    private var sosiskaActor: Actor? = null
    /**
     * Entering ThrowInMouthTask, ThrowOverTask (through the inherited onEnter) or SausageTask
     * takes one off; onBuild checks it only when the dog is within 200 units.
     */
    private var throwsLeft = RandomUtil.nextInRange(random, throwCountRange)
    private var sosiskaHighlight = true

    /**
     * Read again from villageView on every access, never cached.
     */
    private val dogActor: DogActor
        get() = villageView.dogActor

    fun isEndRequested(): Boolean = endRequested

    fun getSosiskaActor(): Actor? = sosiskaActor

    fun getStickActor(): Actor? = stickActor

    fun setEndRequested(value: Boolean) {
        endRequested = value
    }

    private fun findDogScript(): DogScript? = dogActor.script as? DogScript

    /**
     * The dog counts as ready when it has a DogScript whose state id is not 4, its worldZ is at
     * most 350 and its content alpha is at least 0.9.
     */
    private fun isDogReady(): Boolean {
        val dogScript = findDogScript()
        return dogScript != null && dogScript.stateId() != 4 && dogActor.worldZ <= 350.0f && dogActor.content.alpha >= 0.9f
    }

    /**
     * Hides the stick once track 0 has run past 20/30 of a second. Before that, it pulls the stick
     * towards the point 45 units left of the actor.
     */
    private fun updateStickPosition(dt: Float) {
        val stick = checkNotNull(stickActor)
        val entry = checkNotNull(trackEntries[0])
        val trackTime = entry.trackTime
        if (MathUtil.inverseLerp(trackTime, 0.0f, 20 / 30.0f) > 1.0f) {
            stick.isVisible = false
            return
        }
        val worldPositionXY = stick.worldPositionXY
        val actorPosition = actor.worldPositionXY
        val mouthPosition = actorPosition.add(DogFetchScene.mouthOffset)
        // Pull the stick towards the mouth with exponential smoothing
        val decay = exp(-4.0f * dt)

        // At 60 fps the decay is about 0.935, so a 100-unit gap shrinks to about 93.5 in one
        // frame.
        stick.worldPositionXY = mouthPosition.add(worldPositionXY.sub(mouthPosition).mul(decay))
    }

    /**
     * Stores the flag and applies a color transform built from 1 or 0 to the actor's "sosiska"
     * slot.
     */
    private fun applySosiskaTint(value: Boolean) {
        sosiskaHighlight = value
        val colorTransform = ColorUtil.createColorTransform(if (value) 1.0f else 0.0f)
        spineObject.setSlotColorTransform("sosiska", colorTransform)
    }

    /**
     * When the dog is ready, the start event goes out at once. Otherwise it is deferred until the
     * dog actor is ready, and the dog is first asked for state 3.
     */
    override fun onStart() {
        super.onStart()
        if (findDogScript() != null && isDogReady()) {
            scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_start", this, sceneParam))
        } else {
            dogActor.whenReady {
                dogActor.requestState(3)
                scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_start", this, sceneParam))
            }
        }
        this.stickActor = loadSkeleton("stick", "animation", 0.78124994f) {
            // A default mix of 0 makes the looping animation start without blending.
            it.skeleton.defaultMix = 0.0f
            it.skeleton.setAnimation(0, "animation", true)
        }
        this.sosiskaActor = loadSkeleton("sosiska", "animation", 0.78124994f) {
            it.skeleton.defaultMix = 0.0f
            it.skeleton.setAnimation(0, "animation", true)
        }
    }

    override fun onBuild() {
        val dogScript = findDogScript()
        // The end sequence is queued once, and nothing else is queued in the same call.
        if (endRequested) {
            endRequested = false
            if (dogScript != null && dogActor.isOnStage()) {
                addCmd(PetHeadTask())
            }
            addCmd(EndGameTask())
            addCmd(ChangeStateBehavior(2))
            addCmd(WaitBehavior())
            addCmd(ActorStates.Idle())
            addCmd(FinishBehavior())
            return
        }
        // Nothing is queued in this call unless the dog script exists and is idle.
        if (dogScript == null || !dogScript.isIdle) {
            return
        }
        // If the actor is at x 100 and the dog at x 350, the gap of 250 is over 200, so a jump
        // throw or a sausage is chosen at random.
        if (abs(actor.worldX - dogScript.actor.worldX) > 200.0f) {
            when (random.nextInt(2)) {
                0 -> {
                    addCmd(ThrowInMouthTask())
                    addCmd(ToggleBehavior(false))
                    addCmd(EndBehavior(true))
                    scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_jump", this))
                }
                1 -> {
                    addCmd(SausageTask())
                    addCmd(ToggleBehavior(false))
                    addCmd(EndBehavior(true))
                    scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_sausage", this))
                }
            }
        } else {
            if (throwsLeft > 0) {
                when (random.nextInt(2)) {
                    0 -> {
                        // This choice only sends an event and queues no task.
                        scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_go_to_initial", this))
                    }
                    1 -> {
                        // The same offset goes both to the task and to the event payload, so the
                        // flight and its listeners agree on the landing spot.
                        val targetX = random.nextIntBetween(-120, 120)
                        addCmd(ThrowOverTask(targetX.toFloat()))
                        addCmd(ToggleBehavior(false))
                        addCmd(EndBehavior(true))
                        scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_throwover_start", this, targetX))
                    }
                }
            } else {
                scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_pet", this))
                addCmd(PetHeadTask())
                addCmd(EndGameTask())
                addCmd(ChangeStateBehavior(2))
                addCmd(WaitBehavior())
                addCmd(ActorStates.Idle())
                addCmd(FinishBehavior())
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
        // The finish event is sent here only when EndGameTask has not sent it, so listeners get
        // it once; the dog's catch signal lets go of this scene.
        if (!gameEnded) scriptRunner.dispatch(ScriptRunner.GameEvent("dog_fetch_finish", this))
        // The catch handler added by ThrowInMouthTask refers to this scene, so it is removed
        // before the skeletons are disposed.
        findDogScript()?.catchSignal?.removeAll()
        stickActor?.dispose()
        sosiskaActor?.dispose()
    }

    override fun doStart() {
        // The scene aborts only when a dog script exists, flag 2 is not set and the dog is not
        // ready; with no dog script it carries on.
        if (findDogScript() != null && !hasFlag(2) && !isDogReady()) {
            abort()
            return
        }
        if (hasFlag(1)) {
            // With flag 1 the actor appears at once at an offset of 30 and faces direction 1.
            // Otherwise it stops, resets if needed and walks through state 1 to that offset.
            this@DogFetchScene.spawn(1, 0.0f, 30.0f)
            setDirection(1)
        } else {
            stopMoving()
            if (mood.isActive() && !isResetDone()) {
                addCmd(ResetBehavior())
            }
            addCmd(ChangeStateBehavior(1, Vector2(0.0f, 30.0f), true))
            addCmd(ActorStates.FaceBehavior(1))
        }
        addCmd(EndBehavior(true))
        this@DogFetchScene.lookAt(ActorStates.LookMode.TARGET, dogActor)
        super.doStart()
    }

    /**
     * Index 0 is the throw, 1 the petting and 2 the sausage animation, matching the indexes used
     * in the tasks above.
     */
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")
}
