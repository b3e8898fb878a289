/*
 * Runs a scripted swimming scene for a character that is either a human swimmer or a duck, chosen
 * by the duck constructor flag. doStart places the hidden actor at path point 2 and queues an
 * approach to point 18. onBuild queues a number of swimming laps, then a return ashore and a
 * common exit tail of move home, wait, idle and finish. The inner Behavior tasks run one after
 * another from that queue; most play a spine animation on track 0 and complete when it ends or
 * when a target x is passed. The swim and slide tasks share the targetX and moveDirection fields.
 * A "rain" event clears the queue and rebuilds a shorter route to the exit based on the command
 * that is running.
 */
package app.grandpa

import skeleton.Actor
import skeleton.AnimationRequest
import behavior.Behavior
import behavior.DelayBehavior
import behavior.EndBehavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.SpeakBehavior
import behavior.TimedBehavior
import behavior.WaitBehavior
import character.CharacterHandle
import rs.core.event.EventListener
import event.EventController.GameEvent
import math.Vector2
import sound.Sound
import threading.currentThreadController
import village.life.ScriptBase
import kotlin.math.roundToInt

/**
 * duck picks the duck entry and exit actions, animations, task sequence and a zero characterFlag.
 * mood supplies activity and calmness for onBuild, and isHurried and needsReset for doStart.
 */
class SceneController constructor(
    actor: Actor,
    private val duck: Boolean,
    private val mood: CharacterHandle,
    flags: Int = 0
) :
  PlaySceneBase("grandpa_swimming", actor, flags), EventListener<GameEvent> {
    /**
     * Stays null until DuckSetModeWalkTask or DuckSetModeRunTask stores "duck/walk" or "duck/run".
     * getTurnAnimName and getMoveSpeedForAnim read it, so it only affects the duck.
     */
    private var currentAnimation: String? = null
    /**
     * Used by the jump, dive and surface tasks for a one-shot splash at the actor's position;
     * splashLoopActor is the trail that follows SwimTask.
     */
    private lateinit var splashActor: Actor
    private lateinit var splashLoopActor: Actor
    private lateinit var splashSound: Sound
    /**
     * Computed once from speedFactor at construction and returned by getAnimSpeed for the swimming
     * loops. For example, a speedFactor of 2 gives 0.5, so those loops play at half rate.
     */
    private var inverseSpeed = 1f / speedFactor
    /**
     * Both fields are overwritten in the start of each swim, slide or sit-back task. Only the sign
     * of moveDirection is used, to pick the travel direction and the finish test.
     */
    private var targetX = 0f
    private var moveDirection = 0f

    init {
        setMotionMode(ScriptBase.InertiaMode.INERTIA)
        // A costume is drawn at random for each new scene.
        setCostume(PlaySceneBase.costumes.random())
    }

    /**
     * The duck always enters with the fixed duck home-in pair, whatever the flags are; the swimmer
     * uses the base choice.
     */
    override fun getEntryAction(flags: Int): Pair<String, String>? {
        if (duck) {
            return Pair("duck/home_in", "open_home_in")
        }
        return super.getEntryAction(flags)
    }

    override fun onStart() {
        super.onStart()
        // Both splash actors are created here, before doStart and onBuild queue any task that
        // positions or plays them, because they are lateinit and would throw if touched earlier.
        this.splashActor = loadSpineActor("water_pluh", "animation", 0.78124994f)
        this.splashLoopActor = loadSpineActor("water_splash", "animation", 0.23437499f)
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }

    /**
     * This is the exit counterpart of getEntryAction, with the same duck override.
     */
    override fun getExitAction(resetExit: Boolean): Pair<String, String>? {
        if (duck) {
            return Pair("duck/home_out", "open_home_out")
        }
        return super.getExitAction(resetExit)
    }

    private fun splashSpine() = splashActor.getSpineObject()

    private fun splashLoopSpine() = splashLoopActor.getSpineObject()

    /**
     * Only "rain" is handled. If the duck or swimmer is already coming ashore, nothing changes and
     * the normal exit continues. Otherwise the queue is cleared and rebuilt, starting with
     * SpeakBehavior("walk").
     */
    override fun onEvent(event: GameEvent) {
        if (event.getName() == "rain") {
            if (!listOf(ComeAshoreTask::class, DuckComeAshoreTask::class)
                    .contains(cmdType)
            ) {
                clearQueue()
                addCmd<Behavior>(SpeakBehavior("walk"))
                // This local copy serves the two comparisons below. The later checks read the
                // property again.
                val cmdType = cmdType
                // A jump or water test that was running is queued again as a fresh instance, so it
                // replays before the exit.
                if (cmdType == JumpTask::class) {
                    addCmd<Behavior>(JumpTask())
                } else if (cmdType == TryWaterTask::class) {
                    addCmd<Behavior>(TryWaterTask())
                }
                // Because && binds tighter than ||, this reads as Delay OR (state class AND NOT
                // excluded). Any DelayBehavior qualifies on its own. For example, SwimTask passes
                // the test and gets a route back to shore. TryWaterTask is excluded and goes
                // straight to the exit tail.
                if (listOf(DelayBehavior::class).contains(this.cmdType) || stateClasses.contains(
                        this.cmdType
                    ) && !listOf(
                        TryWaterTask::class,
                        HomeRunOutTask::class,
                        DuckSetModeRunTask::class,
                        DuckSetModeWalkTask::class
                    ).contains(
                        this.cmdType
                    )
                ) {
                    if (duck) {
                        // DuckFlipTask(0) turns the duck to direction 1. It then swims to point 18
                        // plus 90 and climbs out.
                        addCmd<Behavior>(DuckFlipTask(0))
                        addCmd<Behavior>(DuckSwimTask(90))
                        addCmd<Behavior>(DuckComeAshoreTask())
                    } else {
                        // Delays in onBuild only follow dives, so both cases mean the swimmer is
                        // under water and must surface first. When facing direction 2, the swimmer
                        // dives and resurfaces with SurfaceTask(0), which sets direction 1.
                        if (this.cmdType == DiveTask::class || this.cmdType == DelayBehavior::class) {
                            addCmd<Behavior>(SurfaceTask(0))
                        } else if (direction == 2) {
                            addCmd<Behavior>(DiveTask())
                            addCmd<Behavior>(SurfaceTask(0))
                        }
                        // The swimmer swims to the point 18 x plus 140 times the factor in
                        // SwimTask, treads water for 500 ms, then climbs out.
                        addCmd<Behavior>(SwimTask(140))
                        addCmd<Behavior>(IdleSwimTask(500))
                        addCmd<Behavior>(ComeAshoreTask())
                    }
                }
                // This is the same exit tail that onBuild ends with.
                addCmd<Behavior>(MoveBehavior(2, MoveBehavior.Mode.MOVE))
                addCmd<Behavior>(WaitBehavior())
                addCmd<Behavior>(Idle())
                addCmd<Behavior>(FinishBehavior())
                // As in DuckFlipTask, an EndBehavior set through setCmd ends the command in
                // progress, so the rebuilt queue takes over.
                setCmd<Behavior>(EndBehavior())
            }
        }
    }

    /**
     * The quack always moves at 0.1. For the duck's stored walk or run animation, the speed comes
     * from the spine actor: run speed if the name contains "run", otherwise walk speed times
     * walkScale. Other names use the base value.
     */
    protected override fun getMoveSpeedForAnim(name: String, trackAlpha: Float): Float {
        if (name == "duck/krya_krya") {
            return 0.1f
        }
        if (name == this.currentAnimation) {
            return if (name.contains("run")) {
                spineActor.runSpeed
            } else {
                spineActor.walkSpeed * walkScale
            }
        }
        return super.getMoveSpeedForAnim(name, trackAlpha)
    }

    /**
     * The checks run in order and the first match wins. Float, swim and any home_out animation cut
     * in with no blend. Swim to idle gets 0.5 only when leaving the swim loop; other transitions
     * into idle fall through to the base value.
     */
    protected override fun getMixDuration(current: String, next: String): Float {
        if (next == "swimming/float") {
            return 0.0f
        }
        if (next == "swimming/swim_start") {
            return 0.2f
        }
        if (next == "swimming/swim") {
            return 0.0f
        }
        if (next == "swimming/run") {
            return 0.3f
        }
        if (current == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        }
        if (next == "duck/swimming_idle2") {
            return 0.8f
        }
        if (next.contains("home_out")) {
            return 0.0f
        }
        return super.getMixDuration(current, next)
    }

    /**
     * Disposing both splash actors relies on onStart having created them.
     */
    protected override fun onDispose() {
        super.onDispose()
        // This undoes the "rain" subscription made at the end of doStart, so the scene gets no
        // events after it is disposed.
        scriptRunner.unsubscribe(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    /**
     * laps is activity times 5, rounded and at least 1. For example, activity 0.33 gives 1.65,
     * which rounds to 2 laps; activity 0 still gives 1 lap.
     */
    override fun onBuild() {
        addCmd<Behavior>(JumpTask())
        val laps = (mood.activity * 5.0f).roundToInt().coerceAtLeast(1)
        repeat(laps) { index ->
            val min = 6000
            // This is the upper bound for the duck's random rest. For example, calmness 0.5 gives
            // 6000 + 4500 = 10500, so the delay falls between 4000 and 10500 ms.
            val maxFloat = min + (mood.calmness * 9000).toInt()
            // A duck lap swims to point 18 plus 350 and rests by sliding or sitting back, then may
            // quack. It then turns to direction 1 with DuckFlipTask(0).
            if (duck) {
                addCmd<Behavior>(DuckSwimTask(350))
                if (random.nextBoolean()) {
                    addCmd<Behavior>(DuckSlideTask(750))
                } else {
                    addCmd<Behavior>(DuckSitBackTask(750))
                    addCmd<Behavior>(DelayBehavior(random.nextInt(4000, maxFloat)))
                }
                if (random.nextBoolean()) {
                    addCmd<Behavior>(DuckQuackTask())
                }
                addCmd<Behavior>(DuckFlipTask(0))
                // Laps other than the last go out to plus 450, rest, and turn back to direction 2
                // with DuckFlipTask(1). The last lap ends near the shore at plus 90, ready for
                // DuckComeAshoreTask.
                if (index < laps - 1) {
                    addCmd<Behavior>(DuckSwimTask(450))
                    if (random.nextBoolean()) {
                        addCmd<Behavior>(DuckSlideTask(200))
                    } else {
                        addCmd<Behavior>(DuckSitBackTask(200))
                        addCmd<Behavior>(DelayBehavior(random.nextInt(4000, maxFloat)))
                    }
                    addCmd<Behavior>(DuckFlipTask(1))
                } else {
                    addCmd<Behavior>(DuckSwimTask(350))
                    addCmd<Behavior>(DuckSlideTask(90))
                }
            } else {
                // A swimmer lap surfaces facing direction 2 (mode 1), treads water for 1 to 5 s,
                // swims out to plus 550 times the factor and dives. It then surfaces facing
                // direction 1, swims back to plus 120 and dives again. Each lap therefore ends
                // under water, which is why it opens with a delay and a surface.
                addCmd<Behavior>(DelayBehavior(random.nextInt(3000, 5000)))
                addCmd<Behavior>(SurfaceTask(1))
                addCmd<Behavior>(IdleSwimTask(random.nextInt(1000, 5000)))
                addCmd<Behavior>(SwimTask(550))
                addCmd<Behavior>(DiveTask())
                addCmd<Behavior>(DelayBehavior(random.nextInt(3000, 5000)))
                addCmd<Behavior>(SurfaceTask(0))
                addCmd<Behavior>(IdleSwimTask(random.nextInt(1000, 5000)))
                addCmd<Behavior>(SwimTask(120))
                addCmd<Behavior>(DiveTask())
            }
        }
        if (duck) {
            addCmd<Behavior>(DuckComeAshoreTask())
        } else {
            // After the final dive the swimmer is still under water, so it waits 500 ms, surfaces
            // facing direction 1 and climbs out.
            addCmd<Behavior>(DelayBehavior(500))
            addCmd<Behavior>(SurfaceTask(0))
            addCmd<Behavior>(ComeAshoreTask())
        }
        // MoveBehavior toward point 2 takes the actor back to the start point set in doStart.
        addCmd<Behavior>(MoveBehavior(2, MoveBehavior.Mode.MOVE))
        addCmd<Behavior>(WaitBehavior())
        addCmd<Behavior>(Idle())
        addCmd<Behavior>(FinishBehavior())
    }

    /**
     * The duck always reports 0; the swimmer uses the base flag.
     */
    protected override val characterFlag: Int
        get() {
            if (duck) {
                return 0
            }
            return super.characterFlag
        }

    /**
     * The actor starts hidden at point 2 with z raised by 2. HomeRunOutTask or a duck mode task
     * makes it visible. With flag 1 set, the actor is spawned at point 18 offset by (0, 40) facing
     * direction 2, and every approach move below is skipped.
     */
    override fun doStart() {
        val homePoint = pathMap.getPoint(2).position
        actor.setWorldX(homePoint.data[0])
        actor.setWorldZ(homePoint.data[1] + 2.0f)
        actor.setVisible(false)
        this.splashSound = (villageView.soundManager.getSound("village/village_splash.ogg"))
        if (hasFlag(1)) {
            spawn(18, 0.0f, 40.0f)
            direction = 2
        }
        // When hurried, the swimmer runs out of the house and runs to point 18, and the duck
        // switches to run mode first. Either way the actor then drops back to walking. Only this
        // hurried swimmer branch does not call resetState.
        if (mood.isHurried) {
            if (duck) {
                if (!hasFlag(1)) {
                    resetState()
                    addCmd<Behavior>(DuckSetModeRunTask())
                    addCmd<Behavior>(MoveBehavior(18, MoveBehavior.Mode.MOVE_OFFSET).apply {
                        setOffset(Vector2(0.0f, 40.0f))
                    })
                }
                addCmd<Behavior>(DuckSetModeWalkTask())
            } else {
                if (!hasFlag(1)) {
                    addCmd<Behavior>(WaitBehavior())
                    addCmd<Behavior>(Prepare())
                    addCmd<Behavior>(HomeRunOutTask())
                    addCmd<Behavior>(SpeakBehavior("run"))
                    addCmd<Behavior>(MoveBehavior(18, MoveBehavior.Mode.MOVE_OFFSET).apply {
                        setOffset(Vector2(0.0f, 40.0f))
                    })
                }
                addCmd<Behavior>(SpeakBehavior("walk"))
            }
        } else if (duck) {
            if (!hasFlag(1)) {
                resetState()
                addCmd<Behavior>(DuckSetModeWalkTask())
                addCmd<Behavior>(MoveBehavior(18, MoveBehavior.Mode.MOVE_OFFSET).apply {
                    setOffset(Vector2(0.0f, 40.0f))
                })
            }
            addCmd<Behavior>(DuckSetModeWalkTask())
        } else {
            if (!hasFlag(1)) {
                resetState()
                // A reset task is queued only when the mood asks for one and the reset has not
                // been done yet.
                if (mood.needsReset && !isResetDone()) {
                    addCmd<Behavior>(PlaySceneBase.ResetTask())
                }
                addCmd<Behavior>(SpeakBehavior("walk"))
                // The calm swimmer stops 50 units further along x than the other approaches, then
                // tests the water.
                addCmd<Behavior>(MoveBehavior(18, MoveBehavior.Mode.MOVE_OFFSET).apply {
                    setOffset(Vector2(50.0f, 40.0f))
                })
            }
            addCmd<Behavior>(TryWaterTask())
        }
        // The base doStart runs only after the approach commands are queued. The subscription comes
        // last, so rain cannot rebuild the queue before it exists.
        super.doStart()
        scriptRunner.subscribe("rain", this)
    }

    /**
     * Once a duck mode task has stored an animation, turning reuses the walk or run loop instead
     * of a dedicated turn animation.
     */
    override fun getTurnAnimName(angle: Float, forward: Boolean): String {
        val animName = this.currentAnimation
        if (animName != null) {
            return animName
        }
        return super.getTurnAnimName(angle, forward)
    }

    /**
     * Only these four swimming loops follow inverseSpeed. Every other animation keeps the base
     * speed.
     */
    override fun getAnimSpeed(track: Int, animationName: String): Float {
        if (animationName == "duck/swimming_idle" ||
            animationName == "duck/swimming" ||
            animationName == "swimming/swim" ||
            animationName == "duck/swimming_idle2"
        ) {
            return inverseSpeed
        }
        return super.getAnimSpeed(track, animationName)
    }

    companion object {
        /**
         * onEvent uses this list to tell whether the running command is one of this scene's own
         * tasks.
         */
        private val stateClasses = arrayOf(
            JumpTask::class,
            SurfaceTask::class,
            IdleSwimTask::class,
            SwimTask::class,
            DiveTask::class,
            TryWaterTask::class,
            ComeAshoreTask::class,
            HomeRunOutTask::class,
            DuckSetModeRunTask::class,
            DuckSetModeWalkTask::class,
            DuckComeAshoreTask::class,
            DuckSwimTask::class,
            DuckFlipTask::class,
            DuckSlideTask::class,
            DuckSitBackTask::class,
            DuckQuackTask::class
        )
    }

    /**
     * Plays the jump into the water on track 0. It picks the run variant when the animation on
     * track 0 contains "run", such as after the hurried approach, and then times a splash to the
     * jump.
     */
    inner class JumpTask : Behavior() {
        override val actionName = "jump"

        override fun start() {
            val animationPrefix = if (duck) "duck" else "swimming"
            val currentAnimation = this@SceneController.getTrackAnims()[0]
            val splashOffsetX: Float
            val splashFrame: Int
            val delay: Long
            if (currentAnimation.contains("run")) {
                this@SceneController.playSpineAnimation(
                    0,
                    "$animationPrefix/jump_after_run",
                    false
                )
                // Each variant sets its own splash offset, splash frame and sound delay. The duck
                // uses the offset and frame; the swimmer uses only the delay.
                splashOffsetX = 250f
                splashFrame = 35
                delay = 850
            } else {
                this@SceneController.playSpineAnimation(
                    0,
                    "$animationPrefix/jump_water",
                    false
                )
                splashOffsetX = 280f
                splashFrame = 60
                delay = 1800
            }
            if (this@SceneController.duck) {
                splashActor.setWorldX(this@SceneController.actor.getWorldX() + splashOffsetX)
                splashActor.setWorldY(10f)
                splashActor.setWorldZ(this@SceneController.actor.getWorldZ() - 1f)
                // The splash starts at the given frame of the jump animation (30 frames per second)
                val splashDelay = splashFrame / 30f
                // This throws IllegalStateException if the current thread has no controller.
                val thread = checkNotNull(currentThreadController())
                thread.postDelayed({ playSplash() }, (splashDelay * 1000L).toLong())
            } else {
                this@SceneController.playSoundDelayed(
                    delay,
                    splashSound
                )
            }
        }

        private fun playSplash() {
            this@SceneController.playSoundEffect(splashSound)
            splashActor.setVisible(true)
            splashSpine().getState().clearTrack(0)
            splashSpine().getState().setAnimation(0, "animation", false)
        }

        /**
         * The duck is pushed forward at its walk speed during the jump, while the swimmer gets a
         * zero force vector. Once track 0 ends or is empty, the swimmer is shifted forward along x
         * and the splash plays at its new position.
         */
        override fun update(timeDelta: Float) {
            if (duck) {
                applyForce(
                    Vector2(spineActor.walkSpeed * walkScale, 0f),
                    2f,
                    timeDelta
                )
            } else {
                applyForce(Vector2(0f), 2f, timeDelta)
            }
            val track = trackEntries[0]
            if (track == null || track.isComplete()) {
                if (!this@SceneController.duck) {
                    actor.setWorldX(actor.getWorldX() + 164.06248f)
                    splashActor.setWorldX(actor.getWorldX())
                    splashActor.setWorldY(10f)
                    splashActor.setWorldZ(actor.getWorldZ())
                    splashActor.setVisible(true)
                    splashSpine().setAnimation(0, "animation", false, false)
                }
                complete()
            }
        }
    }

    /**
     * Plays the dive animation. The splash is cleared and queued on its own track with a 0.6 s
     * delay, so it starts after the dive begins.
     */
    inner class DiveTask : Behavior() {
        override val actionName = "dive"

        override fun start() {
            this@SceneController.playSpineAnimation(
                0,
                "swimming/dive",
                false
            )
            splashActor.setWorldX(this@SceneController.actor.getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(this@SceneController.actor.getWorldZ() - 1f)
            splashSpine().getState().clearTrack(0)
            splashSpine().getState().addAnimation(0, "animation2", false, 0.6f)
        }

        override fun update(timeDelta: Float) {
            // Setting the trail alpha to zero every frame keeps it hidden while the swimmer is
            // under water.
            splashLoopSpine().setAlpha(0f)
            val track = trackEntries[0]
            if (track == null || track.isComplete()) {
                complete()
            }
        }
    }

    /**
     * Climbs out of the water and then shakes off. Completion needs a track on track 0 that is
     * complete; unlike most tasks, an empty track does not end it.
     */
    inner class ComeAshoreTask : Behavior() {
        override val actionName = "comeAshore"

        override fun start() {
            // Clearing x and z velocity stops leftover swim momentum from carrying into the climb.
            velocity.data[0] = 0f
            velocity.data[2] = 0f
            this@SceneController.playSpineAnimation(
                0,
                "swimming/get_out_of_water",
                false
            )
            this@SceneController.playAnimation(0, "swimming/shake_after_water", false, true)
        }

        override fun update(timeDelta: Float) {
            // The actor drifts toward lower x only while get_out_of_water is the current
            // animation, not during the shake. The rate is 33 times the factor per second.
            if (spineObject.getState().getCurrent(0)
                    ?.getAnimationName() == "swimming/get_out_of_water"
            ) {
                actor.setWorldX(
                    actor.getWorldX() - timeDelta * 33f * 1.5624999f
                )
            }
            val track = trackEntries[0]
            if (track != null && track.isComplete()) {
                complete()
            }
        }
    }

    /**
     * mode 1 faces direction 2; any other value faces direction 1.
     */
    inner class SurfaceTask(private val mode: Int) : Behavior() {
        override val actionName = "surface"

        override fun start() {
            direction = if (mode == 1) 2 else 1
            this@SceneController.playSpineAnimation(
                0,
                "swimming/float",
                false
            )
            splashActor.setWorldX(this@SceneController.actor.getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(this@SceneController.actor.getWorldZ() - 1f)
            // The splash is started directly here, unlike DiveTask, which clears and then queues
            // it.
            splashSpine().getState().setAnimation(0, "animation2", false)
        }

        override fun update(timeDelta: Float) {
            splashLoopSpine().setAlpha(0f)
            val track = trackEntries[0]
            if (track == null || track.isComplete()) {
                complete()
            }
        }
    }

    /**
     * Loops the idle animation. The timeout, in milliseconds, is passed to TimedBehavior.
     */
    inner class IdleSwimTask(timeout: Int) : TimedBehavior(timeout) {
        override val actionName = "idleSwim"

        override fun start() {
            this@SceneController.playSpineAnimation(
                0,
                "swimming/idle",
                true
            )
        }
    }

    /**
     * Swims to the point 18 x plus targetDelta times the factor. For example, with the point at x
     * 1000 and a delta of 550, the target is about 1859.37.
     */
    inner class SwimTask(private val targetDelta: Int) : Behavior() {
        override val actionName = "swim"

        override fun start() {
            val path = pathMap.getPoint(18).position
            targetX = path.data[0] + targetDelta * 1.5624999f
            moveDirection = targetX - actor.getWorldX()
            this@SceneController.playSpineAnimation(
                0,
                "swimming/swim_start",
                true
            )
            this@SceneController.playAnimation(0, "swimming/swim", true, true)
            splashLoopSpine().setAnimation(0, "animation", true, false)
            splashLoopSpine().setAlpha(0.5f)
            splashLoopActor.setVisible(true)
        }

        override fun update(timeDelta: Float) {
            // Position is set directly, not through applyForce, at 50 times the factor times
            // walkScale per second. The last step can pass targetX by up to one frame's movement.
            actor.setWorldX(
                actor.getWorldX() +
                        Math.signum(moveDirection) *
                        timeDelta * 50f * 1.5624999f * walkScale
            )
            // The trail follows 35 times the factor behind the swimmer, on the side opposite the
            // travel direction.
            splashLoopActor.setWorldX(actor.getWorldX() - Math.signum(moveDirection) * 35f * 1.5624999f)
            splashLoopActor.setWorldZ(actor.getWorldZ())
            // Moving right hides the trail actor, while moving left only zeroes its alpha. Both
            // ends complete the task.
            if (moveDirection > 0.0f && actor.getWorldX() >= targetX) {
                complete()
                splashLoopActor.setVisible(false)
            } else if (moveDirection < 0.0f && actor.getWorldX() <= targetX) {
                complete()
                splashLoopSpine().setAlpha(0.0f)
            }
        }
    }

    /**
     * The distance is added to the point 18 x without the factor SwimTask uses. Motion comes from
     * applyForce, so the duck accelerates rather than moving at a fixed rate.
     */
    inner class DuckSwimTask(private val distance: Int) : Behavior() {
        override val actionName = "duckSwim"

        override fun start() {
            val path = pathMap.getPoint(18).position
            targetX = path.data[0] + distance
            moveDirection = targetX - actor.getWorldX()
            this@SceneController.playSpineAnimation(
                0,
                "duck/swimming",
                true
            )
        }

        override fun update(timeDelta: Float) {
            applyForce(
                Vector2(walkScale * 2.5f * Math.signum(moveDirection), 0f),
                2f,
                timeDelta
            )
            if (moveDirection > 0.0f && actor.getWorldX() >= targetX) {
                complete()
            } else if (moveDirection < 0.0f && actor.getWorldX() <= targetX) {
                complete()
            }
        }
    }

    /**
     * This direction parameter hides the controller's field of the same name. Value 1 turns to
     * direction 2; anything else turns to direction 1.
     */
    inner class DuckFlipTask(private val direction: Int) : Behavior() {
        override val actionName = "duckFlip"

        override fun start() {
            val flipDirection = if (direction != 1) 1 else 2
            if (this@SceneController.direction != flipDirection) {
                this@SceneController.direction = flipDirection
                val flipTrack = this@SceneController.playSpineAnimation(
                    0,
                    "duck/rotation",
                    false
                )
                if (flipTrack != null) {
                    // The rotation is played a second time before the task completes
                    flipTrack.runOnComplete {
                        // The second play has its mix set to zero, so it joins the first rotation
                        // without blending.
                        val secondTrack = this@SceneController.playAnimationRequest(
                            0,
                            AnimationRequest("duck/rotation", false, false, true)
                        )
                        if (secondTrack != null) {
                            secondTrack.mixDuration = 0.0f
                        }
                        if (secondTrack != null) {
                            secondTrack.runOnComplete {
                                // complete is posted to the stage thread controller rather than
                                // called inside the animation callback.
                                this@SceneController.stage.threadController.post { complete() }
                            }
                        }
                    }
                }
                return
            }
            // If the duck already faces that way, no rotation is played and the task ends at
            // once.
            this@SceneController.setCmd<Behavior>(EndBehavior())
        }

        override fun update(timeDelta: Float) {
            // A small zero-vector force is applied every frame while the rotation plays.
            applyForce(Vector2(0f), 0.2f, timeDelta)
        }
    }

    /**
     * Drifts toward the target with only a zero-vector force. It ends when the duck passes targetX
     * or its horizontal speed falls below 0.1, so coasting to a near stop ends it short of the
     * target.
     */
    inner class DuckSlideTask(private val distance: Int) : Behavior() {
        override val actionName = "duckSlide"

        override fun start() {
            val path = pathMap.getPoint(18).position
            targetX = path.data[0] + distance
            moveDirection = targetX - actor.getWorldX()
            this@SceneController.playSpineAnimation(
                0,
                "duck/swimming_idle",
                true
            )
        }

        override fun update(timeDelta: Float) {
            applyForce(Vector2(0f), 0.3f, timeDelta)
            if (moveDirection > 0.0f && actor.getWorldX() >= targetX ||
                moveDirection < 0.0f && actor.getWorldX() <= targetX || Math.abs(
                    velocity.data[0]
                ) < 0.1f
            ) {
                setCmd<Behavior>(EndBehavior())
            }
        }
    }

    /**
     * Works like DuckSlideTask with the second idle pose; getMixDuration gives this pose a 0.8 s
     * blend in.
     */
    inner class DuckSitBackTask(private val distance: Int) : Behavior() {
        override val actionName = "duckSitBack"

        override fun start() {
            val path = pathMap.getPoint(18).position
            targetX = path.data[0] + distance
            moveDirection = targetX - actor.getWorldX()
            this@SceneController.playSpineAnimation(
                0,
                "duck/swimming_idle2",
                true
            )
        }

        override fun update(timeDelta: Float) {
            applyForce(Vector2(0f), 0.3f, timeDelta)
            if (moveDirection > 0.0f && actor.getWorldX() >= targetX ||
                moveDirection < 0.0f && actor.getWorldX() <= targetX || Math.abs(
                    velocity.data[0]
                ) < 0.1f
            ) {
                setCmd<Behavior>(EndBehavior())
            }
        }
    }

    inner class DuckQuackTask : Behavior() {
        override val actionName = "duckQuack"

        override fun start() {
            this@SceneController.playSpineAnimation(
                0,
                "duck/krya_krya",
                false
            )
        }

        /**
         * scaleFactor is set to 0.2 only around advance and then restored, so the rest of the
         * scene still sees the original value.
         */
        override fun update(timeDelta: Float) {
            val scale = this@SceneController.scaleFactor
            this@SceneController.scaleFactor = 0.2f
            advance(0, timeDelta)
            this@SceneController.scaleFactor = scale
        }
    }

    /**
     * Works like ComeAshoreTask for the duck, without the shake, and drifts at 33 per second with
     * no factor.
     */
    inner class DuckComeAshoreTask : Behavior() {
        override val actionName = "duckComeAshore"

        override fun start() {
            velocity.data[0] = 0f
            velocity.data[2] = 0f
            this@SceneController.playSpineAnimation(
                0,
                "duck/get_out_of_water",
                false
            )
        }

        override fun update(timeDelta: Float) {
            if (spineObject.getState().getCurrent(0)
                    ?.getAnimationName() == "duck/get_out_of_water"
            ) {
                actor.setWorldX(
                    actor.getWorldX() - timeDelta * 33f
                )
            }
            val track = trackEntries[0]
            if (track != null && track.isComplete()) {
                complete()
            }
        }
    }

    inner class DuckSetModeWalkTask : Behavior() {
        override val actionName = "duckSetModeWalk"

        /**
         * This task makes the duck visible, switches to walking and stores the animation name,
         * then completes in the same start call.
         */
        override fun start() {
            actor.setVisible(true)
            this@SceneController.startWalk()
            this@SceneController.currentAnimation = "duck/walk"
            complete()
        }
    }

    inner class DuckSetModeRunTask : Behavior() {
        override val actionName = "duckSetModeRun"

        /**
         * This is the run counterpart of DuckSetModeWalkTask. It also completes at once.
         */
        override fun start() {
            actor.setVisible(true)
            this@SceneController.startRun()
            this@SceneController.currentAnimation = "duck/run"
            complete()
        }
    }

    inner class TryWaterTask : Behavior() {
        override val actionName = "try_water"

        override fun start() {
            // One of the two water-testing animations is picked at random. The task ends when it
            // finishes or track 0 is empty.
            if (random.nextBoolean()) {
                this@SceneController.playSpineAnimation(
                    0,
                    "swimming/testing_water",
                    false
                )
            } else {
                this@SceneController.playSpineAnimation(
                    0,
                    "swimming/testing_water2",
                    false
                )
            }
        }

        override fun update(timeDelta: Float) {
            splashLoopSpine().setAlpha(0f)
            val track = trackEntries[0]
            if (track == null || track.isComplete()) {
                complete()
            }
        }
    }

    inner class HomeRunOutTask : Behavior() {
        override val actionName = "homeRunOut"

        /**
         * Faces direction 2 and places the actor at the point 2 x with y 0 and z 457, then shows
         * it. The door animation is played at the scene's speedFactor.
         */
        override fun start() {
            direction = 2
            val startPoint = pathMap.getPoint(2).position
            actor.setWorldX(startPoint.data[0])
            actor.setWorldY(0f)
            actor.setWorldZ(457f)
            actor.setVisible(true)
            this@SceneController.playSpineAnimation(
                0,
                "home_out/home_out_run",
                false
            )
            villageView.doorController.openDoor(
                "open_home_out_run",
                speedFactor
            )
            villageView.doorController.playAnimation("idle", speedFactor, true)
        }

        override fun update(timeDelta: Float) {
            val track = trackEntries[0]
            if (track == null) {
                complete()
                return
            }
            // After one second of the run-out, z moves from 457 to 455.
            if (track.getTrackTime() > 1f) {
                actor.setWorldZ(455f)
            }
            // The task ends 0.6 s before the clip does. For example, a 2.5 s clip completes once
            // track time passes 1.9.
            val duration = track.getTrackTime() + track.getTrackRemainingTime()
            if (track.isComplete() || track.getTrackTime() > duration - 0.6f) {
                complete()
            }
        }
    }
}
