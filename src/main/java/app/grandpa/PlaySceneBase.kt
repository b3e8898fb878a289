package app.grandpa

import village.life.VillageActor
import ai.AiTask
import behavior.Behavior
import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.PlayAnimationBehavior
import behavior.WaitBehavior
import event.EventController
import math.Vector2
import math.Vector3
import moods.MoodAnims
import path.PathGraph
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import shading.ColorTransform
import shading.ColorTransforms
import skeleton.Actor
import skeleton.AnimationRequest
import sound.Sound
import task.Task
import village.life.ActorStates
import village.life.LifePart
import village.life.ScriptBase
import village.life.VillageLandscape
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * Base of the grandpa's scenes. The scene's own hooks run at these moments: onStart when the
 * script starts (helper actors), doStart for the entry, buildScript (and onBuild) each time the
 * command queue runs dry, doTick every frame, doFinish (and onDispose) at the end, which also
 * disposes the helper actors loaded through [addSpineActor].
 *
 * An actor that is still in the house comes out at node 2 before his first walk; flag 1 places
 * him at the spot at once.
 */
abstract class PlaySceneBase(id: String, actor: Actor, flags: Int) : ScriptBase(id, actor, flags.toUInt()) {
    val villageView: LifePart
        /**
         * Renamed on the JVM so the getter does not clash with getVillageView().
         */
        @JvmName("villageViewOf") get() = getVillageView()

    val villageLandscape: VillageLandscape
        @JvmName("villageLandscapeOf") get() = getVillageLandscape()

    val eventBus: EventController
        get() = scriptRunner

    val sprite: Actor
        get() = spineActor

    val flagsValue: Int
        get() = flags.toInt()

    /**
     * Set by the first buildScript, so later rebuilds never treat the queue as the scene's own.
     */
    private var builtOnce = false
    private val eventSounds = ArrayList<Sound>()

    protected fun hasFlag(flag: Int): Boolean = hasFlag(flag.toUInt())

    @JvmName("addTypedCmd")
    fun <T : Behavior> addCmd(cmd: T): Boolean = addCmd(cmd as Behavior)

    @JvmName("setTypedCmd")
    fun <T : Behavior> setCmd(cmd: T) = setCmd(cmd as Behavior)

    override fun setCmd(v: Behavior) {
        onStateEnter(v)
        // The first walk of an actor that is not out yet starts with coming out of the house.
        if (v is MoveBehavior && !actor.isVisible()) {
            // The walk goes back to the head of the queue so it runs right after ComeOut.
            cmdQueue.add(0, v)
            super.setCmd(ActorStates.ComeOut())
            return
        }
        super.setCmd(v)
    }

    override fun setupScript() {
        buildScript()
    }

    /**
     * Queues the next commands. A scene that queued its own commands before calling this gets
     * the way home and the end after them, and is shown where it stands when flag 1 is set.
     */
    open fun buildScript() {
        // Only the first build can find the scene's own commands; it must be read before onBuild
        // adds more. Later builds run with a drained queue, so they add nothing here.
        val queuedByScene = cmdQueue.isNotEmpty() && !builtOnce
        builtOnce = true
        onBuild()
        if (queuedByScene) {
            if (!actor.isVisible() && hasFlag(1)) {
                actor.setVisible(true)
            }
            // A scene that queued its own FinishBehavior ends itself; the way home is added only
            // when none is queued.
            if (cmdQueue.none { it is FinishBehavior }) {
                addCmd(ChangeStateBehavior(VillageActor.HOUSE_NODE))
                addCmd(WaitBehavior())
                addCmd(ActorStates.Idle())
                addCmd(FinishBehavior())
            }
        }
    }

    open fun onBuild() {}

    override fun doFinish() {
        super.doFinish()
        (this as? EventListener<*>)?.let { scriptRunner.unsubscribe(it) }
        eventSounds.forEach { it.stop() }
        eventSounds.clear()
        // onDispose runs before the helper actors are disposed, so it can still use them.
        onDispose()
        helperActors.forEach { it.dispose() }
        takeOffCostume()
    }

    protected open fun onDispose() {}

    /**
     * The actor's clip and the door's clip for coming home.
     */
    open fun getEntryAction(flags: Int): Pair<String, String>? = Pair("home_in", "open_home_in")

    /**
     * The actor's clip and the door's clip for leaving the house.
     */
    open fun getExitAction(resetExit: Boolean): Pair<String, String>? = Pair("home_out", "open_home_out")

    /**
     * The turn clip to play while the given clip plays, or null for none.
     */
    open fun getTurnAnims(anim: String, isTurn: Boolean): String? = null

    /**
     * Whether the clip blends in from the clip before it. A clip that starts exactly where the
     * previous pose ended (a roll, a turn) answers false and starts without a mix.
     */
    open fun isStateAnim(baseAnim: String): Boolean = true

    /**
     * A zero mix makes the next clip start on its first frame with no blend.
     */
    override fun getMixDuration(cur: String, next: String): Float =
        if (!isStateAnim(next)) 0f else super.getMixDuration(cur, next)

    /**
     * Installs and starts the task that runs beside the commands.
     */
    @JvmName("startAiTask")
    fun setAiTask(task: Task?) {
        // A null task clears the slot and starts nothing.
        aiTask = task
        task?.start()
    }

    @JvmName("currentAiTask")
    fun getAiTask(): AiTask? = aiTask as? AiTask

    /**
     * Queues the clip to play once on the main track.
     */
    fun playOnce(name: String) {
        addCmd(PlayAnimationBehavior(name))
    }

    fun startAnimation(track: Int, name: String, loop: Boolean) = playAnimation(track, name, loop)

    @JvmName("setFacing")
    fun setDirection(facing: Int) {
        direction = facing
    }

    fun turnTo(facing: Int) = setDirection(facing)

    @JvmName("getSceneContainer")
    fun getContainer(): Container = container

    @get:JvmName("getSceneRandom")
    protected val random: Random
        get() = getRandom()

    /**
     * Ends the scene at once.
     */
    fun stop() = finish()

    fun resetCmds() {
        cmdQueue.clear()
    }

    fun cancelCmds(predicate: (Behavior) -> Boolean) = removeCmd(predicate)

    /**
     * Cuts the queue down to its first [keep] commands.
     */
    fun resetCmdsWith(keep: Int) {
        // A keep of zero or less empties the queue; a queue already no longer than keep is left as
        // it is.
        while (cmdQueue.size > keep) cmdQueue.removeAt(cmdQueue.size - 1)
    }

    /**
     * Shows the actor at the path node at once, without the walk.
     */
    fun jumpTo(node: Int) = spawn(node)

    /**
     * Clears the queue for the walk-in, which is walked, not run.
     */
    fun prepareWalk() {
        // The queue is cleared first so no queued command runs before the walk-in.
        resetCmds()
        startWalk()
    }

    /**
     * The scene's own season; the landscape's season changes only through the host.
     */
    var season: String = villageLandscape.context.state.season.value
        private set

    fun setSeason(id: String) {
        season = id
    }

    /**
     * Keeps a sound that a clip event started; the scene stops it when it ends.
     */
    fun addEventAction(sound: Sound) {
        eventSounds.add(sound)
    }

    /**
     * Attaches the named actor's skeleton once it is loaded (see [attachProp]).
     */
    fun attachActor(slot: Int, bone: Int, actorName: String, discardSlot: Boolean?, mass: Float, scale: Float, sxy: Vector2, xy: Vector2, mixDuration: Float) =
        attachProp(slot, bone, actorName, discardSlot, mass, scale, sxy, xy, mixDuration)

    /**
     * Takes the named helper actor off its slot and out of the village, and disposes it.
     */
    fun releaseActor(name: String) {
        detachProp(name)
        // The prop is taken off its slot before its actor leaves the container.
        container.getChildByName(name)?.dispose()
    }

    /**
     * A whole number in [from]..[to], both ends included.
     */
    protected fun Random.nextIntBetween(from: Int, to: Int): Int = nextInt(from, to + 1)

    val landscape: VillageLandscape
        get() = getVillageLandscape()

    /**
     * The payload of the scene's start events: its flags.
     */
    val sceneParam: Any?
        get() = flagsValue

    /**
     * Actors that take part in the scene besides the actor.
     */
    val relatedActors = ArrayList<Actor>()

    /**
     * Registers actors whose approach calls onApproach.
     */
    inner class ApproachList {
        fun add(aData: ApproachData) = addApproach(aData)
    }

    protected val approachList = ApproachList()

    /**
     * Whether the actor keeps to the ground and turns by itself while moving.
     */
    var autoFacing: Boolean = true
        @JvmName("changeAutoFacing")
        set(value) {
            field = value
            // The field keeps the value for the getter; setAutoFacing hands it to the script.
            setAutoFacing(value)
        }

    @JvmName("changeWalkScale")
    fun setWalkScale(value: Float) {
        walkScale = value
    }

    @JvmName("elapsedSeconds")
    fun getElapsedTime(): Float = elapsedTime

    @JvmName("sceneSpeedFactor")
    fun getSpeedFactor(): Float = speedFactor

    @JvmName("sceneScaleFactor")
    fun getScaleFactor(): Float = scaleFactor

    @JvmName("sceneTrackAnims")
    fun getTrackAnims(): Array<String> = trackAnims

    @JvmName("sceneScriptRunner")
    fun getScriptRunner(): EventController = scriptRunner

    fun getSpine(): SpineObject = spineObject

    fun isFlagSet(flag: Int): Boolean = hasFlag(flag)

    fun playAnimOnTrack(track: Int, name: String, loop: Boolean) = playAnimation(track, name, loop)

    /**
     * The ground position of the actor (a new vector).
     */
    fun getPosition(): Vector2 = getAnchoredWorldPos()

    /**
     * Shows the actor at the given ground position at once.
     */
    fun setPosition(pos: Vector2) = spawnAt(pos)

    fun getMoveDirection(): Int = direction

    /**
     * With a custom walk the scene moves the actor with its own forces, and the speed follows
     * the angle of the clip on the main track rather than the direction of the step.
     */
    fun setCustomWalk(value: Boolean) {
        spineActor.setTurnMode(if (value) Actor.TurnMode.BY_ANIMATION else Actor.TurnMode.BY_DIRECTION)
    }

    fun getLocations(): PathGraph = pathMap

    fun stopMoving() {
        velocity = Vector3(0f)
    }

    /**
     * Ends the scene before it has begun.
     */
    fun abort() = cancel()

    inner class Motion {
        fun getSpeed(): Float = moveSpeed

        @get:JvmName("speedValue")
        val speed: Float
            get() = moveSpeed
    }

    /**
     * A new Motion on each call; it reads moveSpeed when asked, not when it was made.
     */
    fun getMotion(): Motion = Motion()

    private var lookTarget: Actor? = null

    /**
     * TARGET keeps the actor facing [target] while he is not walking; RANDOM lets him look
     * where the commands turn him.
     */
    fun lookAt(mode: ActorStates.LookMode, target: Actor? = null) {
        // Any mode but TARGET drops the target, and the actor stops turning by himself.
        lookTarget = if (mode == ActorStates.LookMode.TARGET) target else null
        faceLookTarget()
    }

    private fun faceLookTarget() {
        val target = lookTarget ?: return
        // A hidden or walking actor is not turned here. faceLookTarget runs every tick, so he
        // turns once he stands visible again.
        if (!actor.isVisible() || currentCmd is MoveBehavior) return
        // Facing is 2 when the target's x is at least the actor's, else 1; an equal x gives 2.
        val facing = if (target.getWorldX() >= actor.getWorldX()) 2 else 1
        if (direction != facing) direction = facing
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        faceLookTarget()
        // dt comes in milliseconds and the head clips count seconds, so 16 ms becomes 0.016.
        updateHeadClips(dt / 1000f)
    }

    private var resetDone = false

    /**
     * Whether the actor's pose was already reset in this scene.
     */
    fun isResetDone(): Boolean = resetDone

    /**
     * Puts the actor back to the setup pose with no clips on his tracks.
     */
    fun resetPose() {
        resetTracks()
        resetDone = true
    }

    /**
     * Enters the scene's state: the actor stands still and walks, not runs.
     */
    fun resetState() {
        stopMoving()
        startWalk()
    }

    fun enterScene() = resetState()

    private val helperActors = ArrayList<Actor>()

    /**
     * Loads a helper actor's skeleton; it joins the village once loaded and is disposed when the
     * scene ends.
     */
    fun addSpineActor(name: String, defAnimation: String, scale: Float): Actor =
        loadSkeleton(name, defAnimation, scale).also { helperActors.add(it) }

    /**
     * Attaches the named helper actor to slot [slot] following bone [bone] (see [slotNames]);
     * [sxy] and [xy] are the attachment's sx/sy and x/y, [angBias] its angle bias.
     */
    fun attachProp(slot: Int, bone: Int, actorName: String, discardSlot: Boolean?, mass: Float, scale: Float, sxy: Vector2, xy: Vector2 = Vector2(0f), mixDuration: Float = 0f, angBias: Float = 0f) {
        // slot and bone index slotNames and boneNames, so an index outside 0..2 throws. A null
        // discardSlot counts as false.
        addAttachment(slotNames[slot], boneNames[bone], mass, scale, angBias, sxy.data[0], sxy.data[1], xy.data[0], xy.data[1], mixDuration, discardSlot ?: false, actorName)
    }

    fun showAttachment(slot: Int, bone: Int, actorName: String, discardSlot: Boolean?, mass: Float, scale: Float, sxy: Vector2, xy: Vector2, mixDuration: Float, angBias: Float) =
        attachProp(slot, bone, actorName, discardSlot, mass, scale, sxy, xy, mixDuration, angBias)

    /**
     * Takes the named helper actor off its slot.
     */
    fun detachProp(actorName: String) {
        // A name with no attachment is ignored.
        attachments[actorName]?.let { removeAttachment(actorName, it.slot) }
    }

    fun removeAttachment(actorName: String) = detachProp(actorName)

    /**
     * Advances the attached helper skeletons, which the village does not tick while their own
     * actor is hidden.
     */
    fun updateAttachments(dt: Float) {
        for ((name, attachment) in attachments) {
            val skeleton = attachment.spineObject ?: continue
            val owner = container.getChildByName(name)
            // Skeletons of visible actors are skipped so that the village's own tick does not
            // advance them a second time.
            if (owner == null || !owner.isVisible()) skeleton.update(dt)
        }
    }

    /**
     * Resets the actor's pose before the walk-in.
     */
    open class ResetBehavior : Behavior() {
        override fun start() {
            (script as PlaySceneBase).resetPose()
            complete()
        }
    }

    /**
     * Stops the actor where he is.
     */
    class StopWalkBehavior : Behavior() {
        override fun start() {
            (script as PlaySceneBase).resetState()
            complete()
        }
    }

    override fun doInit() {
        // Tracks above the initial track are cleared before super.doInit. With the initial track
        // 0, tracks 1 and up are cleared while track 0 keeps its clip.
        for (track in getInitialTrack() + 1 until trackAnims.size) {
            spineObject.getState().clearTrack(track)
        }
        super.doInit()
        // Listeners are registered only after super.doInit has run.
        listenForInteractions()
        subscribe()
    }

    /**
     * Runs as each command becomes the current one.
     */
    open fun onStateEnter(v: Behavior) {}

    /**
     * Registers the scene's interaction listeners when it starts.
     */
    open fun listenForInteractions() {}

    /**
     * Registers the scene's event listeners when it starts; a listening scene stops listening
     * when it ends.
     */
    open fun subscribe() {}

    open val startFrame: Int
        get() = 0

    /**
     * Seconds a [WaitBehavior] waits at least.
     */
    var startDelay = 0f

    /**
     * True while the clip on the main track is a sleep clip.
     */
    val isSleeping: Boolean
        get() = trackAnims[0].contains("sleep")

    /**
     * What the light on the actor depends on: his distance from the camera.
     */
    inner class LightContext {
        val distanceMeters: Float
            get() = actor.getDistanceMeters()
    }

    protected val context: LightContext
        get() = LightContext()

    /**
     * Dresses the actor in the skin for this scene, like [setCostume].
     */
    fun setSkin(name: String) = setCostume(name)

    fun loadAttachment(name: String, defAnimation: String, scale: Float) = addSpineActor(name, defAnimation, scale)

    fun setAnim(track: Int, name: String, loop: Boolean) = startAnimation(track, name, loop)

    val cmdType: KClass<*>
        get() = currentCmdType

    fun setFacingEnabled(value: Boolean) {
        autoFacing = value
    }

    protected fun spawnWithOffset(node: Int, dx: Float) = spawn(node, dx)

    fun spawnAtWorld(pos: Vector2) = spawnAt(pos)

    @get:JvmName("anchoredWorldPosition")
    val anchoredWorldPos: Vector2
        get() = getAnchoredWorldPos()

    @get:JvmName("currentAnimSpeedValue")
    val currentAnimSpeed: Float
        get() = getCurrentAnimSpeed()

    /**
     * The acceleration that reaches the current clip's ground speed within one play of the clip.
     */
    val currentAnimAccel: Float
        get() {
            val duration = trackEntries[0]?.getTrackDuration() ?: 0f
            // A clip of zero or unknown length returns the speed itself, which avoids dividing by
            // zero. For example, speed 120 over a 2 s clip gives 60.
            return if (duration > 0f) currentAnimSpeed / duration else currentAnimSpeed
        }

    fun addAttachment(slot: Int, bone: Int, actorName: String, discardSlot: Boolean?, mass: Float, scale: Float, sxy: Vector2) =
        attachProp(slot, bone, actorName, discardSlot, mass, scale, sxy)

    /**
     * Marks the actor busy (blocked) for other callers.
     */
    fun setBusy(value: Boolean) {
        blocked = value
    }

    /**
     * True once the actor has come out of the house in this scene.
     */
    internal var hasComeOut = false

    class Turn(facing: Int) : ActorStates.TurnBehavior(facing)

    /**
     * Which character the actor plays: 1 the grandpa himself, 0 another character (the duck), who
     * wears no costume.
     */
    protected open val characterFlag: Int
        get() = 1

    private var costumeWorn = false
    private var skinBeforeCostume: String? = null

    /**
     * Dresses the grandpa in the skin for this scene (see [costumes]); the skin he wore before
     * comes back when the scene ends. A scene whose [characterFlag] is 0 keeps its look.
     */
    fun setCostume(skin: String) {
        // The duck (characterFlag 0) never records or changes a skin, so takeOffCostume does
        // nothing for him.
        if (characterFlag == 0) return
        val skeleton = spineObject.getSkeleton()
        // Only the first costume of a scene records the skin. A second setCostume does not save
        // the first costume as the one to return to.
        if (!costumeWorn) {
            skinBeforeCostume = skeleton.getSkin()
            costumeWorn = true
        }
        skeleton.setSkin(skin)
        // Setting the setup pose makes the slots show the new skin's attachments.
        skeleton.setToSetupPose()
    }

    private fun takeOffCostume() {
        // Without a costume, the skin is left alone.
        if (!costumeWorn) return
        costumeWorn = false
        val skeleton = spineObject.getSkeleton()
        skeleton.setSkin(skinBeforeCostume)
        skeleton.setToSetupPose()
    }

    fun setMotionMode(mode: InertiaMode) {
        inertiaMode = mode
    }

    fun loadSpineActor(name: String, defAnimation: String, scale: Float): Actor = addSpineActor(name, defAnimation, scale)

    fun clearQueue() {
        removeCmd()
    }

    fun playSpineAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = playAnimation(track, name, loop)

    fun playAnimationRequest(track: Int, request: AnimationRequest): SpineTrackEntry? = setTrackAnimation(track, request)

    fun playSoundEffect(sound: Sound) = playSound(sound)

    val stage
        get() = landscapeView.getStage()

    val myTrackAnims: Array<String>
        get() = trackAnims

    val myTrackEntries: Array<SpineTrackEntry?>
        get() = trackEntries

    /**
     * Takes the tints off the actor and his slots: he shows his plain ground light again.
     */
    fun resetColors() {
        val ct = spineObject.requestColorTransform()
        // The transform is reset before the ground light is applied, so no earlier tint stays
        // under it.
        ct.copyFrom(ColorTransform())
        ColorTransforms.applyLight(landscapeView.getContext(), ct, actor.getDistanceMeters(), "ground")
        spineObject.applyColorTransform()
        for (slot in spineObject.getSkeleton().getSlots()) {
            // Only slots that carry a transform are cleared.
            if (slot.getColorTransform() != null) spineObject.setSlotColorTransform(slot.getName(), null, false)
        }
    }

    /**
     * How long a head clip holds before the next one, in seconds.
     */
    open fun getHeadAnimDuration(headAnim: String): Float = 1f

    private var headHold = 0f

    /**
     * While the actor plays a clip in place, his head track shows mood clips, each held for
     * [getHeadAnimDuration]; the head track is emptied when he does anything else.
     */
    private fun updateHeadClips(dt: Float) {
        // Any command other than PlayAnimationBehavior, or a hidden actor, empties the head track.
        // The zero hold makes the next in-place clip pick a mood at once.
        if (!actor.isVisible() || currentCmd !is PlayAnimationBehavior) {
            stopAnimation(HEAD_TRACK)
            headHold = 0f
            return
        }
        headHold -= dt
        if (headHold > 0f) return
        // The choice is random each time, so the same mood can follow itself.
        val clip = MoodAnims.names[getRandom().nextInt(MoodAnims.names.size)]
        playAnimation(HEAD_TRACK, clip, true)
        headHold = getHeadAnimDuration(clip)
    }

    /**
     * Places the actor for a scene played in place. RANDOM_FORWARD: in front of the house, 50 to
     * 150 units from its door in the direction he faces.
     */
    fun place(mode: ActorStates.Placement) {
        when (mode) {
            ActorStates.Placement.RANDOM_FORWARD -> {
                val door = pathMap.getNode(VillageActor.HOUSE_NODE).getPosition()
                // This gives 50 up to, but not including, 150; a random 0.3 gives 80. Facing 1
                // subtracts it from the door's x, any other facing adds it.
                val ahead = 50f + getRandom().nextFloat() * 100f
                actor.setWorldX(door.data[0] + if (direction == 1) -ahead else ahead)
                // The node's second coordinate is used as the world z.
                actor.setWorldZ(door.data[1])
            }
        }
    }

    /**
     * The track the scene's clips start on. Clips that an earlier scene left on the tracks above
     * it are cleared when this one starts.
     */
    open fun getInitialTrack(): Int = 0

    /**
     * The data sent with the scene's "interaction_request": the scene's id, so the partner knows
     * what is asked.
     */
    fun requestPayload(): Any? = scriptName

    /**
     * Cancels the delayed events that this scene queued and that have not arrived yet.
     */
    fun clearPending() {
        eventBus.removeFrom(this)
    }

    fun isLogEnabled(): Boolean = verbose || spineActor.isDebug()

    /**
     * The current gait clip set: "walk" or "run".
     */
    fun getCurrentAnimName(): String = movementAnimBase

    /**
     * Sets the time scale and ground-speed factor of the walk clips.
     */
    fun setScale(value: Float) {
        walkScale = value
    }

    private var turnClipScale = 1f

    /**
     * Sets the time scale of the turn clips (rotation/...).
     */
    fun setSpeed(value: Float) {
        turnClipScale = value
    }

    override fun getAnimSpeed(track: Int, name: String): Float {
        val speed = super.getAnimSpeed(track, name)
        // Only "rotation/..." clips take turnClipScale. A base speed of 1.2 with a scale of 0.5
        // plays at 0.6.
        return if (name.startsWith("rotation/")) speed * turnClipScale else speed
    }

    val movement: Motion
        get() = Motion()

    /**
     * Goes into the house at the end of the scene.
     */
    class Idle : ActorStates.Idle()

    /**
     * Gets the actor ready in the house to run out: he is spawned but stays hidden.
     */
    class Prepare : Behavior() {
        override fun start() {
            // An actor who is already out stays where he is.
            if (!script.actor.isVisible()) {
                script.spawnActor()
                // spawnActor is followed by hiding him, so he is placed but unseen.
                script.actor.setVisible(false)
            }
            complete()
        }
    }

    /**
     * Resets the actor's pose before the walk-in.
     */
    class ResetTask : ResetBehavior()

    companion object {
        /**
         * The track of the head clips.
         */
        const val HEAD_TRACK = 4

        /**
         * The grandpa's swimwear skins.
         */
        val costumes = listOf("naked_flowers", "naked_gray", "naked_strip")

        /**
         * The grandpa's item slots and the bones they follow.
         */
        val slotNames = listOf("item", "hand_left", "hand_right")
        /**
         * Indexed by position alongside slotNames; both have three entries.
         */
        val boneNames = listOf("root", "hand_left", "hand_right")

        fun seasonIds(): List<String> = listOf("spring", "summer", "autumn", "winter")
    }
}
