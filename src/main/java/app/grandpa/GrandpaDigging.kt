/*
 * Runs a digging routine for a scene actor, built on PlaySceneBase. doStart picks dig node 36 or
 * 20, then either places the actor there or queues a walk to it, and registers for "rain" events.
 * Each onBuild call queues the next batch of behaviors from digVariant and the current track-0
 * animation. Variant 0 digs back and forth in lines. Variant 1 digs one hole that has one of four
 * outcomes. Rain, or more than 180 of elapsed time, sends the actor back to digNode and finishes
 * the scene. The inner behaviors share startPoint, holePoint, fading and the prop visibility flags
 * with the scene.
 */
package app.grandpa

import skeleton.Actor
import behavior.Behavior
import behavior.ChangeStateBehavior
import behavior.DelayBehavior
import behavior.EndBehavior
import behavior.FinishBehavior
import behavior.IdleBehavior
import behavior.MoveBehavior
import behavior.SpeakBehavior
import behavior.WaitBehavior
import character.CharacterHandle
import rs.core.event.EventListener
import event.EventController.GameEvent
import math.Vector2
import app.util.IntCounter
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import village.life.ActorStates

class GrandpaDigging(actor: Actor, private val mood: CharacterHandle, flags: Int = 0) :
    PlaySceneBase("grandpa_digging", actor, flags), EventListener<Any> {
    private var rainSeen = false
    private var fading = false
    private var digNode = 0
    private var digActor: Actor? = null
    private var shovelFrontVisible = false
    private var shovelBackVisible = false
    private var chestVisible = false
    /**
     * onStart turns this into the playback rate for most scene animations. With a speed factor of
     * 2, they play at 0.5, while dig_hole and throw_out_oil play at 2.
     */
    private val speedScale = 1f / getSpeedFactor()
    private val animDig by lazy { "diging/dig" }
    private val animDigStart by lazy { "diging/dig_start2" }
    private val animDigTreasure by lazy { "diging/dig_treasure" }
    private val animDigFinish by lazy { "diging/dig_finish2" }
    private val animRotation by lazy { "diging/rotation" }
    private val animDigSweat by lazy { "diging/dig_sweat" }
    private val animDigHole by lazy { "diging/dig_hole" }
    private val animThrowOil by lazy { "diging/throw_out_oil" }
    private val animThrowShovel by lazy { "diging/throw_out_shovel" }
    private val animThrowTreasure by lazy { "diging/throw_out_treasure" }
    private val animClimbOut by lazy { "diging/climb_out" }
    private val animClimbShovel by lazy { "diging/climb_out_shovel" }
    private val animClimbTreasure by lazy { "diging/climb_out_treasure" }
    private val animHoleShovel by lazy { "diging/hole_shovel" }
    private val animHoleTreasure by lazy { "diging/hole_treasure" }
    /**
     * AnimationAction, DigDeepAction and getMixDuration address this array by index, so reordering
     * it changes which clip plays. For example, 3 is dig_finish2, 5 is dig_sweat, 9 is
     * throw_out_treasure and 16 is forgot_something.
     */
    private val animationNames
            = arrayOf(animDig, animDigStart, animDigTreasure, animDigFinish, animRotation, animDigSweat, animDigHole,
        animThrowOil, animThrowShovel, animThrowTreasure, animClimbOut, animClimbShovel, animClimbTreasure,
        animHoleShovel, animHoleTreasure, "mini_scene/scratch_head", "mini_scene/forgot_something")

    /**
     * Index 0 is the hole effect that DigDeepAction plays, and index 2 is the clip the effect
     * actor starts with.
     */
    private val effectNames by lazy { arrayOf("dig_hole", "idle", "oil_jet") }
    /**
     * Chosen once for the scene: 0 gives the line-digging loop in onBuild, and 1 gives the single
     * deep hole.
     */
    private val digVariant = getRandom().nextInt(2)
    private var startPoint = Vector2(0f, 0f)
    private var holePoint = Vector2(0f, 0f)

    init {
        setCustomWalk(true)
    }

    /**
     * Queues an optional intro before the walk to the dig spot. It stops walking, goes to state 3
     * for node 20 or state 34 otherwise, plays forgot_something, waits in state 2, then idles for
     * 1000 ms.
     */
    private fun queueDigIntro(node: Int) {
        addCmd(StopWalkBehavior())
        if (mood.isLow() && !isResetDone()) addCmd(ResetBehavior())
        if (node == 20) addCmd(ChangeStateBehavior(3)) else addCmd(ChangeStateBehavior(34))
        addCmd(IdleBehavior())
        addCmd(AnimationAction(16))
        addCmd(ChangeStateBehavior(2))
        addCmd(WaitBehavior())
        addCmd(ActorStates.Idle())
        addCmd(DelayBehavior(1000))
    }

    private fun getDigObject(): SpineObject? {
        return digActor?.getSpineObject()
    }

    // Spine events (type EVENT) named "snd_<name>" play the matching sound
    private var playSoundEvent = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, event: String ->
        if (type == SpineTrackEntry.EVENT && event.startsWith("snd_")) {
            playSound(event.substring(4) + ".ogg")
        }
    }

    /**
     * Replaces any listener already on the entry, so only the snd_ sound handler runs for it.
     */
    private fun listenTrack(trackEntry: SpineTrackEntry?) {
        if (trackEntry !== null) {
            trackEntry.listener = playSoundEvent
        }
    }

    /**
     * The early return keeps the prop from being attached twice. The back and front shovels differ
     * only in the first attachProp argument, and both use the prop name "shovel".
     */
    private fun setShovelBack(visible: Boolean) {
        if (visible == shovelBackVisible) return
        shovelBackVisible = visible
        if (visible) {
            attachProp(1, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).shift(-130f), Vector2(0f), 0f, 130f)
            return
        }
        detachProp("shovel")
    }

    private fun setShovelFront(visible: Boolean) {
        if (visible == shovelFrontVisible) return
        shovelFrontVisible = visible
        if (visible) {
            attachProp(0, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).shift(-130f), Vector2(0f), 0f, 130f)
            return
        }
        detachProp("shovel")
    }

    private fun setChestVisible(visible: Boolean) {
        if (visible == chestVisible) return
        chestVisible = visible
        if (visible) {
            attachProp(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
            return
        }
        detachProp("chest")
    }

    override fun onStart() {
        super.onStart()
        addSpineActor("chest", "animation", 1f)
        addSpineActor("shovel", "animation", 1f)
        val digActor = addSpineActor("diging_add", effectNames[2], actor.getScale())
        digActor.setLayer(1)
        this.digActor = digActor
    }

    /**
     * The checkNotNull call fails for any animation name if track 0 has no current entry.
     * progressTime is the fraction of the current loop. For example, trackTime 3.5 with duration 2
     * gives 1.75 % 1 = 0.75.
     */
    override fun getMoveSpeedForAnim(name: String, time: Float): Float {
        val current = checkNotNull(getSpine().getState().getCurrent(0))
        val trackTime = current.getTrackTime()
        val duration = current.getTrackDuration()
        val progressTime = (trackTime / duration) % 1f
        var speed: Float
        // The dig loop only moves during its stroke part
        if (name == animDig) {
            speed = 0f
            if (!(progressTime >= 0.67391306f)) return speed
        }
        if (name == animDig) {
            speed = 0f
            if (!(progressTime <= 0.8152174f)) return speed
        }
        // This is reached only inside the 0.674 to 0.815 window, where the actor moves at half the
        // motion speed. Outside the window, speed is 0.
        if (name == animDig) return getMotion().getSpeed() * 0.5f
        return super.getMoveSpeedForAnim(name, time)
    }

    /**
     * Setting rainSeen makes the running DigAction end on its next step. It also sends the next
     * onBuild call into its finishing branch.
     */
    fun onRainEvent(event: GameEvent) {
        if (event.getName() == "rain") {
            rainSeen = true
            addCmd(SpeakBehavior("run"))
        }
    }

    /**
     * Blending is turned off when leaving hole_shovel and when entering dig_start2, dig_finish2,
     * throw_out_shovel or throw_out_treasure.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == animHoleShovel) return 0f
        if (next == animationNames[1] || next == animationNames[3] || next == animationNames[8] || next == animationNames[9]) return 0f
        return super.getMixDuration(cur, next)
    }

    /**
     * Removes the listener that doStart adds, along with both props and the effect actor.
     */
    override fun onDispose() {
        digActor?.dispose()
        detachProp("chest")
        detachProp("shovel")
        getScriptRunner().removeListener(this)
        super.onDispose()
    }

    /**
     * Once DigDeepAction sets fading, the effect loses dt/9000 alpha per tick, with dt treated as
     * milliseconds. From alpha 1, it is fully transparent after 9 seconds.
     */
    override fun doTick(dt: Long) {
        super.doTick(dt)
        val digObject = getDigObject()
        if (fading && digObject != null) {
            digObject.setAlpha(digObject.getAlpha() - dt / 1000f / 9f)
        }
    }

    override fun onBuild() {
        // True only while track 0 is playing the dig loop, that is, after a DigAction has started.
        val isDigging = getTrackAnims()[0] in listOf(animDig)
        // This exit path plays dig_finish2, shows the shovel again and walks back to digNode
        // before finishing.
        if (rainSeen || getElapsedTime() > 180f) {
            addCmd(AnimationAction(3))
            addCmd(ShowSpadeAction(true))
            addCmd(MoveBehavior(digNode, MoveBehavior.Mode.MOVE))
            addCmd(ChangeStateBehavior(2))
            addCmd(WaitBehavior())
            addCmd(ActorStates.Idle())
            addCmd(FinishBehavior())
            return
        }
        when (digVariant) {
            0 -> {
                if (isDigging) {
                    // While digging, each build has a 1 in 5 chance of finding treasure, which
                    // ends the scene.
                    if (getRandom().nextInt(5) == 0) {
                        addCmd(TreasureAction())
                        addCmd(MoveBehavior(digNode, MoveBehavior.Mode.MOVE))
                        addCmd(ChangeStateBehavior(2))
                        addCmd(WaitBehavior())
                        addCmd(ActorStates.Idle())
                        addCmd(FinishBehavior())
                        return
                    }
                    // A lower mood level means more sweating. Level 0.75 gives sqrt(0.25) = 0.5,
                    // and level 1 gives 0.
                    val sweatChance = sqrt(1f - mood.getLevel())
                    val sweats = getRandom().nextFloat() < sweatChance
                    // dx is the distance from the start of the current line. Once it exceeds 125
                    // units in either direction, the actor turns back (1 when right of the line
                    // start, 2 when left) and begins a new line.
                    val dx = actor.getWorldX() - holePoint.getValues()[0]
                    if (dx > 0f && abs(dx) > 125f) {
                        if (sweats) addCmd(AnimationAction(5))
                        addCmd(ActorStates.TurnBehavior(1))
                        addCmd(BeginLineAction())
                        addCmd(DigAction(10))
                        return
                    }
                    if (dx < 0f && abs(dx) > 125f) {
                        if (sweats) addCmd(AnimationAction(5))
                        addCmd(ActorStates.TurnBehavior(2))
                        addCmd(BeginLineAction())
                        addCmd(DigAction(10))
                        return
                    }
                    // A sweat splits the 140-unit dig into 75 and 65, with the sweat animation
                    // between them.
                    if (sweats) {
                        addCmd(DigAction(75))
                        addCmd(AnimationAction(5))
                        addCmd(DigAction(65))
                        return
                    }
                    addCmd(DigAction(140))
                    return
                }
                // This is the first build of variant 0. The shovel prop is hidden, dig_start2
                // plays, and a line begins with a short 10-unit dig.
                addCmd(ShowSpadeAction(false))
                addCmd(AnimationAction(1))
                addCmd(BeginLineAction())
                addCmd(DigAction(10))
            }
            1 -> {
                addCmd(ShowSpadeAction(false))
                addCmd(AnimationAction(1))
                addCmd(BeginLineAction())
                addCmd(DigAction(10))
                // The whole hole sequence is queued in one build. The outcome is drawn here from 0
                // to 3.
                addCmd(DigDeepAction(getRandom().nextInt(4)))
                addCmd(MoveBehavior(digNode, MoveBehavior.Mode.MOVE))
                addCmd(ChangeStateBehavior(2))
                addCmd(WaitBehavior())
                addCmd(ActorStates.Idle())
                addCmd(FinishBehavior())
            }
        }
    }

    override fun doStart() {
        var offset = Vector2(0.0f)
        // This uses Kotlin's default Random rather than getRandom(), which supplies the other
        // random choices.
        digNode = listOf(36, 20).random(Random)
        if (digNode == 20) {
            // Node 20 starts 0.99 of the way past location 20, moving away from location 3. With
            // location 20 at (100,0) and location 3 at (0,0), the start point is (199,0).
            offset = getLocations().getLocation(digNode).getPoint().minus(getLocations().getLocation(3).getPoint()).times(0.99f)
            startPoint = getLocations().getLocation(digNode).getPoint().plus(offset)
        } else {
            startPoint = getLocations().getLocation(digNode).getPoint()
        }
        // With flag 1, the actor is placed directly at startPoint. Node 20 also sets direction 2.
        // Without flag 1, the walk there is queued.
        if (isFlagSet(1)) {
            setPosition(startPoint)
            if (digNode == 20) setDirection(2)
        } else {
            if (getRandom().nextInt(5) == 0) queueDigIntro(digNode)
            addCmd(ShowSpadeAction(true))
            resetState()
            if (mood.isLow() && !isResetDone()) addCmd(ResetBehavior())
            if (digNode == 20) {
                addCmd(ChangeStateBehavior(3))
                // The MoveBehavior only runs once it is added to the queue, which the also block
                // does after setting the offset.
                MoveBehavior(digNode, MoveBehavior.Mode.MOVE_OFFSET)
                    .also { cmd -> cmd.setOffset(offset); addCmd(cmd) }
            } else addCmd(ChangeStateBehavior(digNode))
            addCmd(IdleBehavior())
        }
        super.doStart()
        // The listener is added after super.doStart, and onDispose removes it.
        getScriptRunner().addListener("rain", this)
    }

    override fun onEvent(e: Any) {
        // The cast throws for any event that is not a GameEvent.
        onRainEvent(e as GameEvent)
    }

    override fun getAnimSpeed(trackIndex: Int, name: String): Float {
        if (name == animDigHole || name == animThrowOil) return getSpeedFactor()
        if (name in animationNames) return speedScale
        return super.getAnimSpeed(trackIndex, name)
    }

    /**
     * The dig and dig_sweat checks must stay before the animationNames check, because both names
     * are also in that array. Turning backward has no turn animation.
     */
    override fun getTurnAnims(walkAnim: String, forward: Boolean): String? {
        if (walkAnim == animDig) {
            if (forward) return animRotation
            return null
        }
        if (walkAnim == animDigSweat) {
            if (forward) return animRotation
            return null
        }
        if (walkAnim in animationNames) {
            if (forward) return "rotation/0"
            return null
        }
        return super.getTurnAnims(walkAnim, forward)
    }

    /**
     * Plays animationNames[index] once on track 0 and advances that track each step.
     */
    inner class AnimationAction(private val index: Int) : Behavior() {
        private val label = "action($index)"

        override fun getTitle() = label

        override fun step(deltaSeconds: Float) {
            updateTrack(0, deltaSeconds)
        }

        override fun start() {
            playAnimation(0, animationNames[index], false)
        }
    }

    inner class BeginLineAction : Behavior() {
        private val label = "beginLine"

        override fun getTitle() = label

        override fun start() {
            // The position here marks the start of a dig line. The 125 unit turn checks in
            // onBuild measure from it.
            holePoint = getPosition()
            // This behavior finishes immediately. Its only effect is setting holePoint.
            setCmd(EndBehavior())
        }
    }

    /**
     * outcome chooses what follows dig_hole. 0 climbs out. 1 throws out oil, plays the oil jet
     * effect, then scratch_head. 2 throws out treasure, then climb_out_treasure and hole_treasure.
     * 3 throws out the shovel, then climb_out_shovel and hole_shovel.
     */
    inner class DigDeepAction(private val outcome: Int) : Behavior() {
        private val label = "digDeep"

        override fun getTitle() = label

        override fun start() {
            val trackEntry = playAnimation(0, animDigHole, false)
            listenTrack(trackEntry)
            digActor?.setDirection(actor.getDirection())
            // With a default mix of 0, the effect actor switches clips without blending.
            getDigObject()?.setDefaultMix(0f)
            getDigObject()?.setAnimation(0, effectNames[0], false)
            when (outcome) {
                0 -> trackEntry?.runOnComplete { endDig() }
                1 -> trackEntry?.runOnComplete { playDigFinish() }
                2 -> trackEntry?.runOnComplete { playDigTreasure() }
                3 -> trackEntry?.runOnComplete { playDigRecover() }
            }
        }

        private fun endDig() {
            playAnimation(0, animationNames[10], false)
            setShovelFront(false)
        }

        private fun playDigFinish() {
            playAnimation(0, animationNames[7], false)
            playAnimation(0, animationNames[15], false, true)
            getDigObject()?.setAnimation(0, effectNames[2], false)
            setShovelFront(false)
        }

        private fun playDigTreasure() {
            val trackEntry = playAnimation(0, animationNames[9], false)
            listenTrack(trackEntry)
            playAnimation(0, animationNames[12], false, true)
            playAnimation(0, animationNames[14], false, true)
            setShovelFront(false)
        }

        private fun playDigRecover() {
            val trackEntry = playAnimation(0, animationNames[8], false)
            listenTrack(trackEntry)
            playAnimation(0, animationNames[11], false, true)
            listenTrack(playAnimation(0, animationNames[13], false, true))
        }

        /**
         * Each step keeps the effect actor visible at the actor's position, 4 units higher in Y.
         */
        override fun step(deltaSeconds: Float) {
            digActor?.setVisible(true)
            digActor?.setWorldX(actor.getWorldX())
            digActor?.setWorldY(actor.getWorldY() + 4f)
            digActor?.setWorldZ(actor.getWorldZ())
            // In the updateTrack callback, the effect starts fading. Outcome 2 shows the chest,
            // and outcome 3 shows both shovel props.
            updateTrack(0, deltaSeconds) {
                fading = true
                when (outcome) {
                    2 -> setChestVisible(true)
                    3 -> {
                        setShovelFront(true)
                        setShovelBack(true)
                    }
                }
            }
        }
    }

    inner class DigAction(private val count: Int) : Behavior() {
        private val label = "digs($count)"

        override fun getTitle() = label

        override fun start() {
            // This overwrites the startPoint set in doStart, so every dig measures from where it
            // begins.
            startPoint = getPosition()
            val trackEntry = playAnimation(0, animDig, true)
            listenTrack(trackEntry)
        }

        override fun step(deltaSeconds: Float) {
            val direction = IntCounter.sign(getMoveDirection()).toFloat()
            val curSpeed = getCurrentAnimSpeed()
            // When the current animation speed is 0, the target speed falls back to 6.
            val targetSpeed = if (curSpeed > 0f) getScaleFactor() else 6f
            applyForce(Vector2(curSpeed * direction, 0f), targetSpeed, deltaSeconds)
            val distance = abs(actor.getWorldX() - startPoint.getValues()[0])
            // With count 140, starting at x = 300, the dig ends at x ≥ 440 or x ≤ 160, unless rain
            // or the time limit ends it sooner.
            if (rainSeen || getElapsedTime() > 180f || distance >= count) {
                setCmd(EndBehavior())
            }
        }
    }

    inner class ShowSpadeAction(private val visible: Boolean) : Behavior() {
        private val label = "showSpade($visible)"

        override fun getTitle() = label

        /**
         * Sets the front shovel prop and ends immediately.
         */
        override fun start() {
            setShovelFront(visible)
            setCmd(EndBehavior())
        }
    }

    inner class TreasureAction : Behavior() {
        private val label = "treasure"

        override fun getTitle() = label

        override fun start() {
            playAnimation(0, animDigTreasure, false)
        }

        override fun step(deltaSeconds: Float) {
            // The chest prop is shown in the updateTrack callback for dig_treasure.
            updateTrack(0, deltaSeconds) {
                setChestVisible(true)
            }
        }
    }
}
