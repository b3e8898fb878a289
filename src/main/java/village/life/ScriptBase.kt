/*
 * Drives one village character: a per-actor script that keeps a queue of Behavior commands, plays
 * Spine animations on five tracks, moves the actor over the ground in image space, and watches for
 * other named actors coming near. doInit sets the first command. After that, each doTick attaches
 * pending skeletons, ticks the current command, updates the optional trail line, syncs linked
 * tracks, checks approaches and ticks the AI task, in that order. Commands are appended by the
 * add* helpers, and runNextCmd moves the head of the queue into setCmd. Every animation change
 * goes through setTrackAnimation, which keeps trackAnims and trackEntries in step with the Spine
 * state.
 */
package village.life

import app.DebugFlags
import app.Platform
import behavior.Behavior
import behavior.CallbackBehavior
import behavior.DelayBehavior
import behavior.EndBehavior
import behavior.MoveBehavior
import behavior.PlayAnimationBehavior
import behavior.ScriptBehavior
import event.EventController
import event.EventController.GameEvent
import landscape.LandscapeView
import math.Color4
import math.MathUtil
import math.Vector2
import math.Vector3
import path.PathGraph
import rs.core.logInfo
import rs.core.severe
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.LineMesh
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import shading.ColorTransforms
import skeleton.Actor
import skeleton.AnimationRequest
import sound.Sound
import task.Task
import util.NameHash
import weather.WeatherController
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * Subclasses supply setupScript and may override hooks such as onStart, getTransitionSeq,
 * getMixDuration, getAngleByAnimation and onApproach. flags is a bit set tested with hasFlag.
 */
abstract class ScriptBase(id: String, val spineActor: Actor, protected val flags: UInt) :
    ActorScript(spineActor) {
    /**
     * One watched actor for updateApproaches. cachedActor is filled in lazily from actorName.
     * inside records whether the actor was within distance on the last tick, and approachCount
     * counts how many times it has entered.
     */
    class ApproachData(val actorName: String, var cachedActor: Actor? = null, val distance: Float, var approachCount:Int = 0, var inside:Boolean=false) {
        /**
         * Equality covers all five fields, including the mutable counters, so a registration stops
         * equalling its copy once its counters move on.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ApproachData) return false

            if (actorName != other.actorName) return false
            if (cachedActor != other.cachedActor) return false
            if (distance.compareTo(other.distance) != 0) return false
            if (approachCount != other.approachCount) return false
            if (inside != other.inside) return false

            return true
        }

        override fun hashCode(): Int {
            var result = actorName.hashCode()
            result = 31 * result + (cachedActor?.hashCode() ?: 0)
            result = 31 * result + distance.hashCode()
            result = 31 * result + approachCount.hashCode()
            result = 31 * result + inside.hashCode()
            return result
        }

        override fun toString(): String {
            return "ApproachData(actorName=$actorName, cachedActor=$cachedActor, dist=$distance, " +
                    "approachCount=$approachCount, isInside=$inside)"
        }
    }

    /**
     * Parameters for one skeleton hung on a slot of this actor's skeleton. spineObject stays null
     * until the named actor is found and loaded, and attachPendingSkeletons uses that null as its
     * "still pending" marker.
     */
    class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var spineObject: SpineObject?
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Attachment) return false

            if (slot != other.slot) return false
            if (bone != other.bone) return false
            if (mass.compareTo(other.mass) != 0) return false
            if (scale.compareTo(other.scale) != 0) return false
            if (angBias.compareTo(other.angBias) != 0) return false
            if (sx.compareTo(other.sx) != 0) return false
            if (sy.compareTo(other.sy) != 0) return false
            if (x.compareTo(other.x) != 0) return false
            if (y.compareTo(other.y) != 0) return false
            if (mixDuration.compareTo(other.mixDuration) != 0) return false
            if (discardSlot != other.discardSlot) return false
            if (spineObject != other.spineObject) return false

            return true
        }

        override fun hashCode(): Int {
            var result = slot.hashCode()
            result = 31 * result + bone.hashCode()
            result = 31 * result + mass.hashCode()
            result = 31 * result + scale.hashCode()
            result = 31 * result + angBias.hashCode()
            result = 31 * result + sx.hashCode()
            result = 31 * result + sy.hashCode()
            result = 31 * result + x.hashCode()
            result = 31 * result + y.hashCode()
            result = 31 * result + mixDuration.hashCode()
            result = 31 * result + discardSlot.hashCode()
            result = 31 * result + (spineObject?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Attachment(slot=$slot, bone=$bone, mass=$mass, scale=$scale, angBias=$angBias, " +
                    "sx=$sx, sy=$sy, x=$x, y=$y, mixDuration=$mixDuration, discardSlot=$discardSlot, obj=$spineObject)"
        }
    }

    /**
     * INERTIA makes updateMovement integrate velocity over time. NO_INERTIA replaces velocity with
     * half the net force on every call.
     */
    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }

    val scriptName = id

    val landscapeView: LandscapeView = spineActor.landscapeView
    val container: Container = getVillageView().getContainer()
    /**
     * Both the cast and the container lookup run at construction, so the actor's content must
     * already be a SpineObject when the script is built.
     */
    val spineObject: SpineObject = actor.content as SpineObject

    private val lightModel = landscapeView.getContext().getLightModel()

    /**
     * Keyed by the attached actor's name. Adding a second attachment under the same name replaces
     * the first entry.
     */
    protected val attachments = HashMap<String, Attachment>()

    var blocked: Boolean = false
    var elapsedTime = 0f
        private set
    open val speedFactor = 1f
    protected val rotationFactor = 1f
    /**
     * Seeded with Platform.getSeed() plus this object's hashCode, so scripts sharing one platform
     * seed still draw different sequences. It is created on the first getRandom call.
     */
    private val lazyRandom = lazy { Random(Platform.getSeed() + hashCode()) }

    /**
     * currentCmdType is what isIdle and isRunning compare against. It starts as EndBehavior so a
     * fresh script counts as idle once its queue is empty.
     */
    val cmdSet = LinkedHashSet<Any>()
    var currentCmdType:KClass<*> = EndBehavior::class
        private set
    val cmdQueue = ArrayList<Behavior>()
    /**
     * lateinit: reading it before the first setCmd throws. doInit is where this class first sets
     * it, and doTick ticks it on every frame.
     */
    protected lateinit var currentCmd: Behavior

    var disappearOnEnd: Boolean = true
    private var spawned = false
    var inertiaMode: InertiaMode = InertiaMode.NO_INERTIA

    var pathMap: PathGraph = getVillageView().getPathGraph()
        protected set

    /**
     * Setting it also pushes the value to spineActor, so the script and the skeleton never
     * disagree on facing.
     */
    var direction: Int = 1
        set(value) {
            field = value
            spineActor.setDirection(field)
        }

    var offsetVector = Vector2(0f)
    var active: Boolean = false
    var walkScale = 1f
    protected var suppressed = false
    open var animPrefix = "walk"
    private val mainNodes = pathMap.subGraph(listOf(9, 34, 2, 3))

    private val trailPoints = ArrayList<Vector2>()
    private var trailTimer: Long = 0L
    private val lazyTrail = lazy { findTraceChild() }
    var verbose = false
        protected set
    /**
     * Subtracted from the actor's world x/z to give the anchored position used for distances and
     * movement, and added back when updateMovement writes the position.
     */
    protected var anchorOffset = Vector2(0f)
        private set
    var velocity = Vector3(0f)

    open var moveSpeed = 100f
    private var verticalSpeed = 0f
    /**
     * Not read anywhere in this class.
     */
    var scaleFactor = 2f
    private var autoFacing: Boolean = true

    /**
     * Five parallel track slots: trackEntries holds the live Spine entry and trackAnims its
     * animation name, with "" meaning the track is stopped. setTrackAnimation, stopAnimation and
     * resetTracks keep the two arrays in step.
     */
    val trackEntries = arrayOfNulls<SpineTrackEntry>(5)
    val trackAnims = arrayOf("", "", "", "", "")
    /**
     * Pairs of (leader, follower). doTick copies the leader's track time onto the follower while
     * the leader is the current entry on track 0. setCmd clears the list on every command change.
     */
    protected val trackLinks = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    private val approachList = ArrayList<ApproachData>()

    /**
     * Assigning a non-null task starts it at once. doTick ticks it, and doFinish cancels it if it
     * is still unfinished.
     */
    protected var aiTask: Task? = null
        set(value) {
            field = value
            value?.start()
        }
    var aiFunction: ((Behavior) -> Boolean)? = null
        private set

    /**
     * Follows parent links up to the top script, casting each parent to ScriptBase, so a parent of
     * any other type throws ClassCastException.
     */
    private val rootScript: ScriptBase
        get() {
            var it: ScriptBase = this
            while (it.parent != null) {
                it = it.parent as ScriptBase
            }
            return it
        }

    open val movementAnimBase: String
        get() = animPrefix

    /**
     * Used by getTurnAnims: a turn clip is only offered when both the current and the next
     * animation are in this set. It includes "stand" and "rotation/0" as well as the walk and run
     * clips.
     */
    protected open val movementAnims: Set<String>
        get() = buildAnimNames("walk") + buildAnimNames("run")

    abstract fun setupScript()

    open fun onStart() { }

    /**
     * Smooth ground bump around a fixed village point, 0 outside its ellipse.
     */
    private fun zoneWeight(d: Vector2): Float {
        // Trace: d = (-1000, 650) gives sx = sy = 0 and t = 1, so the result is 1 * 1 * (3 - 2) *
        // 25 = 25. Any point where sx² + sy² >= 1 gives t = 0 and a result of 0.
        val sx = (d.data[0] + 1000f) / 530f
        val sy = (d.data[1] - 650f) / 125f
        val t = max(1f - sx * sx - sy * sy, 0f)
        return t * t * (3f - t * 2f) * 25f
    }

    /**
     * Registered in doStart and removed in doFinish. It pulls the facing from the actor back into
     * the script, then tells subclasses the change came from the player side.
     */
    private fun onActorDirectionChange() {
        direction = actor.getDirection()
        onFacingChanged(fromPlayer = true)
    }

    protected open fun onFacingChanged(fromPlayer: Boolean) {}

    private fun buildAnimNames(prefix: String): Set<String> {
        return setOf(
            "$prefix/turn",
            "$prefix/start",
            "$prefix/stop",
            "$prefix/end",
            "$prefix/finish",
            "$prefix/stay",
            "stand",
            "$prefix/default",
            "$prefix/0",
            "rotation/0"
        )
    }

    /**
     * ox and oy are added to the node's x and z, so the node's own coordinates are not changed.
     */
    fun setPositionToNode(n: Int, ox: Float = 0f, oy: Float = 0f) {
        val p = pathMap.getNode(n).getPosition()
        actor.setWorldX(p.data[0] + ox)
        actor.setWorldZ(p.data[1] + oy)
    }

    /**
     * Load spine asset as an actor
     */
    protected fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        aScale: Float,
        onLoaded: (spineActor: Actor) -> Unit = {}
    ): Actor {
        // The owning actor's name becomes the atlas name for the new skeleton actor, and
        // requireNotNull throws if the actor has none.
        val name = requireNotNull(actor.getName())
        return createSkeletonActor(name, skeletonName, defAnimation, aScale, onLoaded)
    }

    /**
     * The order matters: attach binds the command to this script before start runs. trackLinks is
     * cleared so links made by the previous command do not carry over.
     */
    open fun setCmd(v: Behavior) {
        v.attach(this)
        if (DebugFlags.isDebug && (verbose || spineActor.isDebug())) {
            logInfo("===${actor.getName()}.setState \"${v.getName()}\"")
        }
        currentCmd = v
        // A command whose getType reports the base Behavior class is keyed by its runtime class.
        // Otherwise the type it reports is used, which lets several classes count as one type for
        // isRunning and isIdle.
        currentCmdType = if (v.getType() == Behavior::class) v::class else v.getType()
        trackLinks.clear()
        v.start()
    }

    protected fun createSkeletonActor(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        aScale: Float,
        onLoaded: (spineActor: Actor) -> Unit
    ): Actor {
        // The sprite stays invisible, and it joins the container only inside the load callback,
        // after onLoaded has run. If the view was disposed before loading finished, neither
        // happens.
        val spineSprite = Actor(landscapeView)
        spineSprite.setVisible(false)
        spineSprite.setName(skeletonName)
        val name = checkNotNull(actor.getName())
        spineSprite.setOwnerName(name)
        spineSprite.setAtlasName(atlasName)
        spineSprite.setSkeletonNames(arrayOf("$skeletonName.skel"))
        spineSprite.setDefaultAnimation(defAnimation)
        spineSprite.setScale(aScale)
        spineSprite.setOnLoaded { _ ->
            if (!getVillageView().isDisposed) {
                onLoaded(spineSprite)
                getVillageView().getContainer().addChild(spineSprite)
            }
        }
        return spineSprite
    }

    /**
     * Both points are projected with the camera and subtracted, so the result is a screen-space
     * offset from srcWS to dstWS.
     */
    fun getRelativeImageVector(srcWS: Vector2, dstWS: Vector2): Vector2 {
        return toImageSpace(dstWS).sub(toImageSpace(srcWS))
    }

    fun startWalk() {
        animPrefix = "walk"
        moveSpeed = spineActor.getWalkSpeed()
    }

    /**
     * Turns under 20 degrees use no turn clip. Turns under 60 use the 45 variant and larger ones
     * the 90 variant, with "from_" variants when forward is false. Missing clips fall back through
     * /0, the prefix repeated, /default, and finally walk/0.
     */
    open fun getTurnAnimName(ang: Float, forward: Boolean): String {
        var turn1: String? = null
        if (forward) {
            if (ang < 20f) {
                turn1 = null
            } else if (ang < 60f) {
                turn1 = "$animPrefix/45"
            } else {
                turn1 = animPrefix + "/" + "90"
            }
        } else {
            if (ang < 20f) {
                turn1 = null
            } else if (ang < 60f) {
                turn1 = animPrefix + "/from_45"
            } else {
                turn1 = animPrefix + "/from_90"
            }
        }
        // Reached when the turn is under 20 degrees or the chosen turn clip is missing. The first
        // existing fallback wins, and walk/0 is used without being checked.
        if (turn1 == null || !spineObject.getState().hasAnimation(turn1)) {
            val turn2 = if (spineObject.getState().hasAnimation(animPrefix + "/0")) {
                animPrefix + "/0"
            } else if (spineObject.getState().hasAnimation(animPrefix + "/" + animPrefix)) {
                "$animPrefix/$animPrefix"
            } else if (spineObject.getState().hasAnimation(animPrefix + "/default")) {
                animPrefix + "/default"
            } else {
                "walk/0"
            }
            turn1 = turn2
        }
        // The name is returned even when missing. setTrackAnimation will then find no entry and
        // return null.
        if (!spineObject.getState().hasAnimation(turn1)) {
            severe("=== ${actor.getName()}: can't find \"${turn1}\". Animation can look weird")
        }
        return turn1
    }

    fun startRun() {
        animPrefix = "run"
        moveSpeed = spineActor.getRunSpeed()
    }

    fun isRunning(): Boolean {
        // Both conditions are needed: animPrefix stays "run" after the move ends until startWalk
        // resets it.
        return currentCmdType == MoveBehavior::class && animPrefix == "run"
    }

    fun isIdle(): Boolean {
        return cmdQueue.isEmpty() && currentCmdType == EndBehavior::class
    }

    open fun getTurnAnims(cur: String, next: String): Array<String>? {
        return if (movementAnims.contains(cur) && movementAnims.contains(next)) {
            arrayOf(animPrefix + "/turn")
        } else null
    }

    fun isTrackActive(track: Int): Boolean {
        // A track counts as active only when it has a live entry and a non-empty name, the state
        // stopAnimation leaves is inactive.
        return trackEntries[track] != null && trackAnims[track].length > 0
    }

    protected fun hasFlag(flag: UInt): Boolean {
        // True when the two share at least one bit, e.g. flags 0b0100 with flag 0b0110 gives
        // 0b0100, which is true.
        return (flag and flags) != 0u
    }

    protected fun getRandom(): Random {
        return lazyRandom.value
    }

    protected fun setAutoFacing(value: Boolean) {
        autoFacing = value
    }

    /**
     * The base version ignores loop and nextAnim and runs the lambda straight away.
     */
    open fun invokeThen(
        loop: Boolean,
        nextAnim: String,
        lambda: () -> Unit
    ) {
        lambda()
    }

    fun keepInBounds(delta: Float) {
        val pm = pathMap
        // Only acts when the graph has nodes 9, 3 and 15. The clamp applies in the x range from
        // node 9 (plus 5) to node 3, and only on the near side of the z midpoint between nodes 15
        // and 9.
        if (pm.containsNodes(listOf(9, 3, 15))) {
            val p9 = pm.getNode(9).getPosition()
            val p3 = pm.getNode(3).getPosition()
            val p15 = pm.getNode(15).getPosition()
            val midY = (p15.data[1] + p9.data[1]) / 2f
            if (actor.getWorldX() > p9.data[0] + 5f && actor.getWorldX() < p3.data[0]) {
                if (actor.getWorldZ() < midY) {
                    val limitZ = VillageLandscape.getBoundaryZ() - 1f
                    if (actor.getWorldZ() > limitZ) {
                        velocity.data[2] = 0f
                        // Eases z toward the limit instead of snapping to it: delta = 0.1 gives k
                        // = e^-1 ≈ 0.37, so 10 units past the limit become about 3.7. z velocity
                        // is zeroed so the next movement step does not push back out.
                        val k = exp((-delta * 10f).toDouble()).toFloat()
                        actor.setWorldZ(limitZ + (actor.getWorldZ() - limitZ) * k)
                    }
                }
            }
        }
    }


    /**
     * The 2D impulse maps onto x and z, and y is left untouched: impulse (50, 20) with mass 10
     * adds 5 to vx and 2 to vz.
     */
    protected fun applyImpulse(impulse: Vector2, mass: Float) {
        velocity.data[0] += impulse.data[0] / mass
        velocity.data[2] += impulse.data[1] / mass
    }

    open protected fun getMoveSpeedForAnim(name: String, trackAlpha: Float) =
        when {
            // Branch order matters. "walk/turn" and the end/finish/stop clips hit these zero cases
            // before the startsWith("walk") case can match them.
            name.contains("/turn") -> 0f
            name in listOf(
                "$animPrefix/end",
                "$animPrefix/finish",
                "$animPrefix/stop",
                "rotation/0"
            ) -> 0f
            name.startsWith("walk") || name == movementAnimBase -> spineActor.getWalkSpeed() * walkScale
            name.startsWith("run") -> spineActor.getRunSpeed()
            // trackAlpha is the fraction of the clip played: 0 and 1 give 1, and 0.5 gives 0, so
            // speed dips to nothing mid-rotation.
            name in listOf("rotation/45", "rotation/from_45") -> abs(trackAlpha - 0.5f) * 2f
            else -> 0f
        }

    open fun getAngleOffset(): Float {
        return 0f
    }

    /**
     * Registers an actor whose coming within the given distance triggers [onApproach].
     */
    protected fun addApproach(aData: ApproachData) {
        approachList.add(aData)
    }

    /**
     * The same object is reused for each onApproach script run.
     * This allows to store an internal state inside aData param to group some
     * logic by approach event
     * @param aData ApproachData instance
     */
    protected open fun onApproach(aData: ApproachData) {}


    /**
     * Sets pan and volume of a sound from the actor's screen position and depth.
     *
     * @param sound the sound to adjust
     */
    protected fun applySoundPan(sound: Sound) {
        val x = container.localToGlobal(Vector2(actor.getScreenX(), actor.getScreenY()))
        // Screen x is turned into a pan from -1 to 1: x = 0 gives -1, half the stage width gives
        // 0, and the full width gives 1.
        val pan = x.data[0] / landscapeView.getStage().getWidth() * 2f - 1f
        // k1 softens sounds toward the sides, down to e^-0.5 ≈ 0.61 at full pan. k2 fades with
        // depth past z = 740, so z = 1240 gives e^-1 ≈ 0.37.
        val k1 = exp((-abs(pan) * 0.5f).toDouble()).toFloat()
        val k2 =
            exp((-max(actor.getWorldZ() - 740f, 0f) / 500f).toDouble()).toFloat()
        val n =
            abs(actor.getScreenX() / getVillageLandscape().getView().getWidth() - 0.5f)
        // k3 is driven by how far the screen x is from the view's centre, measured as a fraction
        // of the view width.
        val k3 = MathUtil.smoothStep(n, 0.65f, 0.5f)
        val v = k1 * k2 * k3
        sound.setPan(min(max(pan, -1f), 1f))
        // This overwrites any earlier volume. playSound relies on that when it scales the result
        // by its own volume argument afterwards.
        sound.setVolume(v)
    }

    /**
     * Throws when track 0 has no live entry, for example after resetTracks or a failed
     * setTrackAnimation.
     */
    fun getMainTrack(): SpineTrackEntry = checkNotNull(trackEntries[0])

    open fun onTrackChanged(track: Int) {}

    fun spawnActor() {
        // A second call throws. spawnAt and spawn go through here, so each script can be placed
        // this way only once.
        check(!spawned) { "already spawned" }
        spawned = true
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        // Post-update listeners are dropped and all tracks are reset before lighting is applied,
        // so the actor appears in setup pose with no earlier animation state.
        spineObject.getOnPostUpdate().removeAll()
        resetTracks()

        val ct = spineObject.requestColorTransform()
        ColorTransforms.applyLight(landscapeView.getContext(), ct, actor.getDistanceMeters(), "ground")
        spineObject.applyColorTransform()

        actor.vx = 0f
        actor.setZOrderUpdateEnabled(true)
        actor.setVisible(true)
        spineActor.onSpawn()
    }

    fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean = true,
        queue: Boolean = false
    ): SpineTrackEntry? {
        return setTrackAnimation(track, AnimationRequest(name, loop, queue))
    }

    protected open fun getMixDuration(cur: String, next: String): Float {
        // suppressed is raised only by playTransition while it plays directly without the
        // sequence, so those switches cut with no blend.
        if (suppressed) return 0f
        if (cur == "") return 0f
        // Returns 0 for an empty current track, for "_flip_" clips under the current prefix and
        // for rotation-to-rotation changes, and 0.25 s otherwise.
        if (cur.startsWith("$animPrefix/") && cur.contains("_flip_")) return 0f
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) return 0f
        return 0.25f
    }

    protected open fun getTransitionSeq(cur: String, next: String): Array<String>? {
        return null
    }


    open fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        transitionMixDuration: Float = Float.NaN,
        onFinish: (normal: Boolean) -> Unit = {}
    ): SpineTrackEntry? {
        return playTransition(cur, next, loop, normalFinish = true, transitionMixDuration, onFinish)
    }

    protected fun playTransition(
        cur: String,
        next: String,
        loop: Boolean,
        normalFinish: Boolean,
        transitionMixDuration: Float,
        onFinish: (normal: Boolean) -> Unit
    ): SpineTrackEntry? {
        val seq = getTransitionSeq(cur, next)
        // The listener on track 0 is removed first, so a callback from the old entry cannot fire
        // while the transition replaces it.
        trackEntries[0]?.removeListener()
        var mixDuration = transitionMixDuration
        val entry: SpineTrackEntry?
        if (normalFinish && seq != null && spineObject.getState().hasAnimation(seq[0])) {
            var queue = false
            for (anim in seq) {
                setTrackAnimation(0, AnimationRequest(anim, false, queue, false, 0f, mixDuration))
                mixDuration = 0.04f
                queue = true
            }
            entry = setTrackAnimation(0, AnimationRequest(next, loop, queue, false, 0f, mixDuration))
            onFinish(true)
        } else {
            // onFinish runs here only when a sequence exists: false when the first clip was
            // missing, true when normalFinish was false. suppressed only affects the mix when
            // transitionMixDuration is NaN.
            if (seq != null) {
                onFinish(!normalFinish)
            }
            suppressed = !normalFinish
            entry = setTrackAnimation(0, AnimationRequest(next, loop, false, false, 0f, mixDuration))
            suppressed = false
        }
        return entry
    }

    fun getTimeToTarget(): Float {
        val rootScript = rootScript
        // Only a move command counts. It then walks forward through consecutive queued moves to
        // the last one, stopping at the first command that is not a move, and returns 0 if the
        // current command is not a move.
        var cmd = rootScript.currentCmd as? MoveBehavior ?: return 0f
        for (queuedCmd in rootScript.cmdQueue) {
            val moveCmd = queuedCmd as? MoveBehavior ?: break
            cmd = moveCmd
        }

        val dv = cmd.getTargetPosition(this).sub(getAnchoredWorldPos())
        val d = sqrt(dv.data[0] * dv.data[0] + dv.data[1] * dv.data[1])
        var speed = velocity.length()

        // When standing still, the speed is estimated from the current clip: half its move speed,
        // times 1.35 under INERTIA. The check then throws if that estimate is also zero.
        if (abs(speed - 0f) < 1e-6f) {
            speed = getCurrentAnimSpeed() * 0.5f
            if (inertiaMode == InertiaMode.INERTIA) {
                speed *= 1.35f
            }
        }
        check(!(abs(speed - 0f) < 1e-6f))
        // Example: 200 units to the target at speed 100, with both factors 1, gives 2 seconds.
        return d / (spineActor.getStraightSpeedFactor() * speedFactor * speed)
    }

    fun clearAiIfMatches(func: (Behavior) -> Boolean): Boolean {
        var result = false
        // Compares function references, so only the same lambda instance that was injected clears
        // it.
        if (aiFunction == func) {
            extractAI()
            result = true
        }
        return result
    }

    open protected fun onAiExtracted() {
    }

    fun extractAI() {
        if (DebugFlags.isDebug && (verbose || spineActor.isDebug())) {
            logInfo("=== ${actor.getName()}: extractAI")
        }
        onAiExtracted()
        aiFunction = null
    }

    fun injectAI(func: (Behavior) -> Boolean) {
        if (DebugFlags.isDebug && (verbose || spineActor.isDebug())) {
            logInfo("=== ${actor.getName()}: injectAI")
        }
        aiFunction = func
    }

    open fun getAnimLength(animName: String): Float {
        return 0f
    }

    fun getTrackAngle(track: SpineTrackEntry): Int {
        // An entry with no animation name gives 0 without calling getAngleByAnimation.
        return getAngleByAnimation(
            track.getAnimationName() ?: return 0,
            track.getTrackTime(),
            track.getTrackDuration()
        )
    }

    protected open fun getAngleByAnimation(anim: String, trackTime: Float = 0f,  trackDuration: Float = 1f) = 0

    fun playSound(path: String, loop: Boolean = false, volume: Float = 1f): Sound {
        val sound = getVillageView().getSoundPool().getSound(path)
        playSound(sound, loop, volume)
        return sound
    }

    fun playSound(sound: Sound, loop: Boolean = false, volume: Float = 1f) {
        applySoundPan(sound)
        // -1 when looping and 0 otherwise. The volume multiplies the panned volume that
        // applySoundPan just set.
        sound.setLoopCount(if (loop) -1 else 0)
        sound.setVolume(sound.getVolume() * volume)
        sound.play()
    }


    fun getVillageView(): LifePart {
        return getVillageLandscape().getLifePart()
    }

    val villageHub: WeatherController
        get() = getVillageView().getWeatherController()

    val scriptRunner: EventController
        get() = getVillageView().getEventController()

    fun getVillageLandscape(): VillageLandscape {
        return landscapeView.getLandscape() as VillageLandscape
    }

    fun playSoundFileDelayed(millis: Long, path: String, loop: Boolean, volume: Float) {
        // Throws when the platform has no thread. The sound is fetched and played only when the
        // timeout fires.
        val t = checkNotNull(Platform.getThread())
        t.setTimeout({ this.playSound(path, loop, volume) }, millis)
    }

    fun toImageSpace(posWS: Vector2): Vector2 {
        // z must be positive for projection. Smaller values are logged and clamped to 1e-6 on the
        // caller's own vector, which changes it for the caller too.
        if (posWS.data[1] < 1e-6f) {
            severe(actor.getName().toString() + ".toImageSpace() z is too small: " + posWS.data[1] + ". worldZ=" + actor.getWorldZ())
            posWS.data[1] = 1e-6f
        }
        val posIS: Vector2 = landscapeView.getCamera().project(Vector3(posWS.data[0], 0f, posWS.data[1]))
        return posIS
    }

    fun addCallbackCmd(callback: (Behavior) -> Unit) {
        addCmd(CallbackBehavior(callback))
    }

    fun playSoundDelayed(millis: Long, sound: Sound, loop: Boolean = false) {
        val t = checkNotNull(Platform.getThread())
        t.setTimeout({ playSound(sound, loop) }, millis)
    }

    fun toImageSpace(posWS: Vector3): Vector2 {
        if (posWS.data[2] < 1e-6f) {
            severe(actor.getName().toString() + ".toImageSpace() z is too small: " + posWS.data[2] + ". worldZ=" + actor.getWorldZ())
            posWS.data[2] = 1e-6f
        }
        val posIS = landscapeView.getCamera().project(posWS)
        return posIS
    }

    fun addCmd(cmd: Behavior): Boolean {
        // Only appends. Nothing starts until runNextCmd takes the command from the head of the
        // queue.
        return cmdQueue.add(cmd)
    }

    fun toWorldSpace(posIS: Vector2): Vector3 {
        // The camera supplies the depth for the image y, then x and y are unprojected at that
        // depth, so a point comes back on the ground it was projected from.
        return imageToWorld(posIS, landscapeView.getCamera().depthAt(posIS.data[1]))
    }

    fun addWaitCmd(ms: Long) {
        // Milliseconds are narrowed to Int.
        addCmd(DelayBehavior(ms.toInt()))
    }

    fun imageToWorld(posIS: Vector2, z: Float): Vector3 {
        return Vector3(
            landscapeView.getCamera().unprojectX(posIS.data[0], z),
            landscapeView.getCamera().unprojectY(posIS.data[1], z),
            z
        )
    }

    private fun findTraceChild(): LineMesh? {
        // Looks for a LineMesh child named "<actorName>_trace". getTrace caches the result,
        // including a null, so a trace added later is never picked up.
        val hash = NameHash.fromName(actor.getName() + "_trace")
        val maybeTrace = container.getChildren().firstOrNull { it.nameHash == hash }
        return maybeTrace as? LineMesh
    }

    fun addPlayAnimation(name: String, loop: Boolean = false, queue: Boolean = false) {
        addCmd(PlayAnimationBehavior(name, loop, queue))
    }

    private fun getTrace(): LineMesh? {
        return lazyTrail.value
    }

    fun playVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): Sound {
        return playSound("village/$name", loop, volume)
    }

    /**
     * Integrates the velocity from the given force and moves the actor along the ground.
     */
    fun updateMovement(force: Vector3, damping: Float, dt: Float) {
        // dt is capped at 0.1 s, so one long frame moves the actor at most as far as a 0.1 s step
        // would.
        val dt1 = min(dt, 0.1f)
        val actorPos = Vector2(actor.getWorldX(), actor.getWorldZ()).sub(anchorOffset)
        // The +200 y force applies only while autoFacing is on. verticalSpeed is added once and
        // then zeroed, so each value takes effect for one call only.
        val fGravity = Vector3(0f, if (autoFacing) verticalSpeed + 200f else 0f, 0f)

        verticalSpeed = 0f

        val fnet = Vector3(
            force.data[0] + fGravity.data[0],
            force.data[1] + fGravity.data[1],
            force.data[2] + fGravity.data[2]
        )

        when (inertiaMode) {
            InertiaMode.INERTIA -> {
                // INERTIA trace: v += (fnet - 0.9 * damping * v) * dt1. With vx = 100, damping 1,
                // no x force and dt1 = 0.1, vx becomes 100 + (-90) * 0.1 = 91.
                val v = Vector3(velocity.data[0] * damping, velocity.data[1] * damping, velocity.data[2] * damping)
                val d = Vector3(v.data[0] * 0.9f, v.data[1] * 0.9f, v.data[2] * 0.9f)
                val delta = Vector3(fnet.data[0] - d.data[0], fnet.data[1] - d.data[1], fnet.data[2] - d.data[2])
                val velDelta = Vector3(delta.data[0] * dt1, delta.data[1] * dt1, delta.data[2] * dt1)
                velocity = Vector3(
                    velocity.data[0] + velDelta.data[0],
                    velocity.data[1] + velDelta.data[1],
                    velocity.data[2] + velDelta.data[2]
                )
            }

            InertiaMode.NO_INERTIA -> {
                velocity = Vector3(fnet.data[0] * 0.5f, fnet.data[1] * 0.5f, fnet.data[2] * 0.5f)
            }
        }

        // A divider above 1 slows horizontal x/z velocity only. Vertical velocity is left alone.
        if (spineActor.getSpeedDivider() > 1.0001f) {
            velocity = Vector3(velocity.data[0] / spineActor.getSpeedDivider(), velocity.data[1], velocity.data[2] / spineActor.getSpeedDivider())
        }

        if (autoFacing) {
            // Height is clamped at -zoneWeight. Outside the ellipse that is 0, and at its centre
            // -25. Reaching the clamp also zeroes vertical velocity.
            val maxY = -zoneWeight(getAnchoredWorldPos())
            actor.setWorldY(actor.getWorldY() + velocity.data[1] * dt1)
            if (actor.getWorldY() >= maxY) {
                actor.setWorldY(maxY)
                velocity.data[1] = 0f
            }

            check(actor.getWorldY().isFinite())
        }

        // Positions past x = 10000 and near-zero ground velocity skip the horizontal move. Height
        // has already been updated by then.
        if (actorPos.data[0] > 10000) return
        val fv3 = Vector2(velocity.data[0], velocity.data[2])
        if (fv3.data[0] * fv3.data[0] + fv3.data[1] * fv3.data[1] <= 1e-6f) return
        val candidatePos = actorPos.add(Vector2(velocity.data[0], velocity.data[2]).mul(dt1))


        // The step is done in screen space. Both positions are projected, the screen direction is
        // normalized, and the speed is scaled for turning and perspective before unprojecting.
        val posIS = toImageSpace(actorPos)
        val candidatePosIS = toImageSpace(candidatePos)
        val v: Vector2 = candidatePosIS.sub(posIS)
        if (v.data[0] * v.data[0] + v.data[1] * v.data[1] <= 1e-6f) {
            return
        }
        v.normalize()
        val turnAngle: Float
        val turnAngleRot: Float
        when (spineActor.getTurnMode()) {
            Actor.TurnMode.BY_DIRECTION -> {
                // BY_DIRECTION measures how far the screen direction is from horizontal: moving
                // sideways gives acos(1) * 2 = 0, and moving straight up or down the screen gives
                // π, which normalizes to 1.
                turnAngle = acos(abs(v.data[0])) * 2f
                turnAngleRot = PI.toFloat()
            }

            Actor.TurnMode.BY_ANIMATION -> {
                val currentTrack = checkNotNull(spineObject.getState().getCurrent(0))
                turnAngle = abs(getTrackAngle(currentTrack)).toFloat()
                turnAngleRot = 90f
            }
        }
        val normalizedAngle = turnAngle / turnAngleRot
        val k0 = spineActor.getStraightSpeedFactor()
        val k1 = spineActor.getTurnSpeedFactor()
        // The speed factor blends straight toward turn over normalized angles 0 to 0.5, then
        // toward sharp-turn over 0.5 to 1. It is then multiplied by the camera scale at the
        // actor's depth.
        val k = k0 + (k1 - k0) * MathUtil.smoothStep(normalizedAngle, 0f, 0.5f)
        val K =
            (k + (spineActor.getSharpTurnSpeedFactor() - k) * MathUtil.smoothStep(
                normalizedAngle,
                0.5f,
                1f
            )) * landscapeView.getCamera().scaleAt(actorPos.data[1])
        val planeVelocity = Vector2(velocity.data[0], velocity.data[2])
        val relMoveSpeed =
            K * sqrt(planeVelocity.data[0] * planeVelocity.data[0] + planeVelocity.data[1] * planeVelocity.data[1]) * speedFactor
        // The screen step is the direction times dt1 times relMoveSpeed. The unprojected point
        // gets anchorOffset added back before it is written, and the checks then throw on any NaN
        // or infinite result.
        val posWS = toWorldSpace(posIS.add(v.mul(dt1).mul(relMoveSpeed)))
        val anchoredPos = Vector2(posWS.data[0], posWS.data[2]).add(anchorOffset)
        actor.setWorldX(anchoredPos.data[0])
        actor.setWorldZ(anchoredPos.data[1])
        check(actor.getWorldX().isFinite())
        check(actor.getWorldZ().isFinite())
    }

    /**
     * spawnActor runs first, so the resets it does are not undone by the new position.
     */
    protected fun spawnAt(x: Float, z: Float) {
        spawnActor()
        actor.setWorldX(x)
        actor.setWorldZ(z)
    }

    protected fun spawnAt(worldPos: Vector2) {
        spawnAt(worldPos.data[0], worldPos.data[1])
    }

    protected fun spawnWithOffset(node: Int, offset: Vector2) {
        spawn(node, offset.data[0], offset.data[1])
    }

    protected fun spawn(fromNode: Int, dx: Float = 0f, dz: Float = 0f) {
        // The actor is placed at the node's position plus the offset, after spawnActor has made it
        // visible.
        spawnActor()
        val p = pathMap.getNode(fromNode).getPosition()
        actor.setWorldX(p.data[0] + dx)
        actor.setWorldZ(p.data[1] + dz)
    }

    fun applyForce(force: Vector2, damping: Float, dt: Float) {
        val f2 = Vector3(force.data[0], 0f, force.data[1])
        updateMovement(f2, damping, dt)
    }

    fun addPlayAnimationBlendless(name: String, loop: Boolean = false, queue: Boolean = false) {
        val cmd = PlayAnimationBehavior(name, loop, queue)
        // A zero mix makes the clip cut in instead of blending from the previous one.
        cmd.setMixDuration(0f)
        addCmd(cmd)
    }

    /**
     * Plays a village sound after a delay.
     * @param millis delay in milliseconds
     * @param name sound file name
     * @param loop repeat sound
     */
    protected fun playVillageSoundDelayed(millis: Long, name: String, loop: Boolean = false) {
        val t = checkNotNull(Platform.getThread())
        t.setTimeout({ playVillageSound(name, loop) }, millis)
    }

    private fun updateApproaches() {
        // Each entry looks up its actor by name hash until found. Entries whose actor is missing
        // or not loaded are skipped and tried again on the next tick.
        for (ap in approachList) {
            if (ap.cachedActor == null) {
                val hash = NameHash.fromName(ap.actorName)
                val maybeActor =
                    container.getChildren().firstOrNull { it.nameHash == hash }
                ap.cachedActor = maybeActor as? Actor
            }
            val maybeActor = ap.cachedActor
            if (maybeActor == null || !maybeActor.getSpineObject().isLoaded()) continue
            val d = Vector2(maybeActor.getWorldX(), maybeActor.getWorldZ()).sub(
                getAnchoredWorldPos()
            )
            // Squared distances are compared. Exactly at the distance counts as inside.
            if (d.data[0] * d.data[0] + d.data[1] * d.data[1] > ap.distance * ap.distance) {
                ap.inside = false
                continue
            }
            // Edge-triggered: onApproach fires only on the tick the actor enters, and it sees
            // approachCount before the increment, so the first call sees 0. Leaving resets inside
            // so the next entry fires again.
            if (!ap.inside) {
                ap.inside = true
                onApproach(ap)
                ap.approachCount++
            }
        }
    }

    fun runNextCmd() {
        // Requires a non-empty queue, since index 0 throws otherwise. The head is removed before
        // setCmd starts it.
        currentCmd = cmdQueue[0]
        cmdQueue.removeAt(0)
        setCmd(currentCmd)
    }

    fun addScript(script: Script, l:((Behavior)->Boolean)? = null) {
        addCmd(ScriptBehavior(script, l))
    }

    fun addAttachment(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String
    ) {
        // Stored as pending with a null skeleton, then tried at once. If the named actor is not
        // ready yet, doTick keeps retrying.
        attachments[actorName] = Attachment(
            slot,
            bone,
            mass,
            scale,
            angBias,
            sx,
            sy,
            x,
            y,
            mixDuration,
            discardSlot,
            null
        )
        attachPendingSkeletons()
    }


    fun removeCmd(predicate: (Behavior) -> Boolean = { _ -> true }): Boolean {
        // With the default predicate this empties the whole queue. It does not touch the command
        // that is already running.
        return cmdQueue.removeAll(predicate)
    }

    fun addAttachmentFromActor(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: BaseActor
    ) {
        // Attaches straight away instead of going through the pending path. Throws when the actor
        // is not an Actor. The local spineObject is the attached one, and this.spineObject is the
        // host.
        val name = actor.getName() as String
        val spineSprite = checkNotNull(actor as? Actor)
        val spineObject = spineSprite.getSpineObject()
        this.spineObject.attachSkeletonToSlot(
            slot,
            bone,
            mass,
            scale,
            angBias,
            sx,
            sy,
            x,
            y,
            mixDuration,
            discardSlot,
            spineObject
        )
        attachments[name] = Attachment(
            slot,
            bone,
            mass,
            scale,
            angBias,
            sx,
            sy,
            x,
            y,
            mixDuration,
            discardSlot,
            spineObject
        )
    }

    fun removeAttachment(actorName: String, slot: String) {
        // The slot is emptied even when no attachment is stored under actorName.
        spineObject.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    private fun attachPendingSkeletons() {
        // Entries with a skeleton already set are skipped, so each attachment is made once. An
        // actor with no texture yet is left pending, and a textured actor that is not loaded fails
        // the check.
        for (p in attachments) {
            if (p.value.spineObject != null) continue
            val hash = NameHash.fromName(p.key)
            val actor =
                container.getChildren().firstOrNull { it.nameHash == hash }
            if (actor == null) continue
            check(actor is Actor)
            val attachedObject = actor.getSpineObject()

            if (attachedObject.getTexture() == null) continue
            check(attachedObject.isLoaded())
            spineObject.attachSkeletonToSlot(
                p.value.slot,
                p.value.bone,
                p.value.mass,
                p.value.scale,
                p.value.angBias,
                p.value.sx,
                p.value.sy,
                p.value.x,
                p.value.y,
                p.value.mixDuration,
                p.value.discardSlot,
                attachedObject
            )
            p.value.spineObject = attachedObject
        }
    }

    fun stopAnimation(track: Int, mixDuration: Float = 0f) {
        // Already-stopped tracks are left alone. A NaN mix, as passed by requests that leave it
        // unset, becomes 0.
        if (trackAnims[track] == "") return
        var mixDurationFix = mixDuration
        if (mixDurationFix.isNaN())
            mixDurationFix = 0f
        spineObject.getState().setEmptyAnimation(track, mixDurationFix)
        if (DebugFlags.isDebug && (verbose || spineActor.isDebug())) {
            logInfo("===  ${actor.getName()}: tr$track: \"${trackAnims[track]}\" > \"\" mix=$mixDurationFix")
        }
        trackAnims[track] = ""
    }

    /**
     * onStart runs before the "appear" event, then EndBehavior becomes the first command, which
     * also gives currentCmd its first value.
     */
    override fun doInit() {
        onStart()
        scriptRunner.dispatch(GameEvent("appear", this))
        setCmd(EndBehavior())
    }

    open fun getAnimSpeed(track: Int, name: String): Float {
        // walk clips on track 0 play at walkScale, rotation clips at rotationFactor, and
        // everything else at 1. setTrackAnimation multiplies this by speedFactor.
        val trackDefaultSpeed = if (name.startsWith("walk/") && track == 0) {
            walkScale
        } else if (name.startsWith("rotation/")) {
            rotationFactor
        } else 1f
        return trackDefaultSpeed
    }

    override fun doFinish() {
        super.doFinish()
        if (DebugFlags.isDebug || DebugFlags.isScriptDebug) {
            logInfo("finish script: ${scriptName}")
        }
        // Undoes what doStart and the track setup registered, and cancels the AI task only if it
        // has not finished. The trace line is disposed.
        actor.onDirectionChange.remove(this::onActorDirectionChange)
        trackEntries.forEach { it?.removeListener() }
        if (aiTask != null && aiTask?.isFinished() == false) {
            aiTask?.cancel()
        }
        approachList.clear()
        val trace = this.getTrace()
        trace?.dispose()
        // With disappearOnEnd, other listeners get "disappear" before the actor is hidden.
        if (disappearOnEnd) {
            scriptRunner.dispatch(GameEvent("disappear", this))
            actor.setVisible(false)
        }
    }

    override fun doStart() {
        if (DebugFlags.isDebug || DebugFlags.isScriptDebug) {
            logInfo("run script: ${scriptName}")
        }
        // Facing is copied from the actor before the listener is added, so the first change event
        // starts from a matching state.
        direction = actor.getDirection()
        actor.onDirectionChange.add(this::onActorDirectionChange)
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        attachPendingSkeletons()
        // dt arrives in milliseconds. Commands get seconds, while trailTimer keeps milliseconds.
        val fDt = dt / 1000f
        elapsedTime += fDt
        currentCmd.tick(fDt)
        trailTimer += dt

        val trace = this.getTrace()
        // Every 200 ms a point is added, up to 30, dropping the oldest. Alpha is sqrt(i/size): the
        // oldest point is transparent, and with 30 points the newest is sqrt(29/30) ≈ 0.98.
        if (trace != null && trailTimer >= 200L) {
            trailPoints.add(getAnchoredWorldPos())
            if (trailPoints.size > 30) {
                trailPoints.removeAt(0)
            }
            trailTimer = 0L
            val trailLineWs = Array<Vector2>(trailPoints.size) { i ->
                val d = trailPoints[i]
                val projector = this.getVillageLandscape().getProjector()
                Vector2(
                    projector.projectX(d.data[0], d.data[1]),
                    projector.projectY(0f, d.data[1])
                )
            }
            trace.setPoints(trailLineWs)
            val trailColors = Array<Color4>(trailPoints.size) { i ->
                Color4(
                    1f,
                    0.5f,
                    0f,
                    sqrt(i.toFloat() / trailPoints.size)
                )
            }
            trace.setColors(trailColors)
        }

        // Only links whose leader is the current track-0 entry are synced. Links to entries that
        // have been replaced stay idle.
        val current = spineObject.getState().getCurrent(0)
        if (current != null) {
            // make sure leader link is always to currently playing animation
            for (track in trackLinks) {
                val leader = track.first
                if (leader == current) {
                    track.second.setTrackTime(leader.getTrackTime())
                }
            }
        }
        this.updateApproaches()

        aiTask?.tick()
    }

    override fun cancel() {
        // Clears the whole pending queue after the base cancel.
        super.cancel()
        removeCmd()
    }

    fun getAnchoredWorldPos(): Vector2 {
        return Vector2(actor.getWorldX(), actor.getWorldZ()).sub(anchorOffset)
    }

    protected fun resetTracks() {
        // Both the Spine state and the local arrays are cleared, so later setTrackAnimation calls
        // see every track as empty and take the empty-then-add path for tracks above 0.
        spineObject.getState().clearTracks()
        spineObject.getState().setEmptyAnimations(0f)
        spineObject.getSkeleton().setToSetupPose()
        trackAnims.fill("")
        trackEntries.fill(null)
        if (DebugFlags.isDebug && (verbose || spineActor.isDebug())) {
            logInfo("===  ${actor.getName()}: clear all tracks")
        }
    }

    /**
     * A GameEvent of the given type whose source is this script, created with updateRequired set.
     */
    inner class TypedCmd(type: String) :
        GameEvent(type, this@ScriptBase, updateRequired = true)

    fun getCurrentAnimSpeed(): Float {
        val track = spineObject.getState().getCurrent(0)
        var speed = 0f
        if (track != null) {
            val animName = track.getAnimationName()
            if (animName != null) {
                // The track time divided by its duration is passed as trackAlpha. That is what
                // getMoveSpeedForAnim uses for the rotation/45 clips.
                speed =
                    getMoveSpeedForAnim(animName, track.getTrackTime() / track.getTrackDuration())
            }
        }
        return speed
    }

    open fun setTrackAnimation(track: Int, data: AnimationRequest): SpineTrackEntry? {
        val curTrack = trackEntries[track]
        val prevAnimName = trackAnims[track]

        // An entry is reused when the request is not deferred or queued, names the clip already on
        // the track, and that entry is still running or the request loops. The existing entry is
        // returned and the change listener is still notified.
        if (!data.isDeferReset() && data.getName() == prevAnimName && !data.isQueue()) {
            if (trackEntries[track]?.isComplete() == false || data.isLoop()) {
                if (data.isLoop()) {
                    trackEntries[track]?.setLoop(true)
                }
                spineActor.onTrackAnimationChange(track, data, curTrack)
                return trackEntries[track]
            }
        }

        val animEntry : SpineTrackEntry =
            if (track > 0 && trackAnims[track] == "") {
                spineObject.getState().setEmptyAnimation(track, 0f)
                spineObject.getState().addAnimation(
                    track,
                    data.getName(),
                    data.isLoop(),
                    data.getDelay()
                )
            } else if (data.isQueue()) {
                spineObject.getState().addAnimation(
                    track,
                    data.getName(),
                    data.isLoop(),
                    data.getDelay()
                )
            } else if (data.getDelay() > 1e-6f) {
                spineObject.getState().setEmptyAnimation(track, 0f)
                spineObject.getState().addAnimation(
                    track,
                    data.getName(),
                    data.isLoop(),
                    data.getDelay()
                )
            } else {
                spineObject.getState().setAnimation(
                    track,
                    data.getName(),
                    data.isLoop()
                )
            }
        // An unknown clip gives a null entry. Both arrays are cleared for that track, so it reads
        // as stopped, and null is returned.
        if (animEntry.isNull()) {
            trackAnims[track] = ""
            trackEntries[track] = null
            val msg = "===${actor.getName()}: No such animation \"${data.getName()}\" track:$track"
            severe(if (spineObject.getState().isNull()) "$msg (state.isNull=true)" else msg)
            return null
        }
        // trackAnims still holds the previous name here, so getMixDuration sees the real
        // previous-to-next pair.
        val mixDuration = if (data.getMixDuration().isNaN())
            getMixDuration(trackAnims[track], data.getName())
        else
            data.getMixDuration()
        val requestSpeed = data.getSpeed()
        // A finite request speed overrides the per-clip default, and both are scaled by
        // speedFactor. Example: walk/0 on track 0 with NaN speed, walkScale 1.5 and speedFactor 1
        // gives a time scale of 1.5.
        val timeScale = speedFactor * if (!requestSpeed.isInfinite() && !requestSpeed.isNaN()) {
            data.getSpeed()
        } else {
            getAnimSpeed(track, data.getName())
        }
        animEntry.setMixDuration(mixDuration)
        animEntry.setTimeScale(timeScale)
        if (data.isReverse()) {
            animEntry.setReverse(true)
            spineObject.update(0f)
        }
        // Updating by zero time applies the new entry's first pose right away. A reversed clip
        // gets one extra update after setReverse.
        spineObject.update(0f)
        if (DebugFlags.isDebug && (verbose || spineActor.isDebug())) {
            val trackDuration = animEntry.getTrackDuration()
            var msg = "===  ${actor.getName()}: tr$track: \"${prevAnimName}\" > \"${data.getName()}\"" +
                    " mix=${mixDuration}" +
                    " loop=${data.isLoop()}" +
                    " dur=${trackDuration}"
            if (timeScale != 1f) {
                msg += " speed=$timeScale"
            }
            if (data.isQueue()) {
                msg += " queue"
            }
            if (data.isReverse()) {
                msg += " reverse"
            }
            if (data.isQueue() && data.getDelay() > 1e-6f) {
                msg += " delay=${data.getDelay()}"
            }
            logInfo(msg)
            if (data.getName() == trackAnims[track]) {
                val entry = trackEntries[track]
                logInfo(
                    "===  ${actor.getName()}: condition to reuse: ${!data.isQueue()} && (" +
                            "${entry != null && !entry.isComplete()} || ${data.isLoop()})"
                )
            }
        }
        // The new name and entry are recorded only after every step has succeeded, and the
        // listener gets the previous entry for comparison.
        trackAnims[track] = data.getName()
        trackEntries[track] = animEntry
        spineActor.onTrackAnimationChange(track, data, curTrack)
        return animEntry
    }
}
