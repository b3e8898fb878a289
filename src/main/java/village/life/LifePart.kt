/*
 * Runs the living part of a village landscape: spine props, the animal, tractor and grandparent
 * actors, wind-driven tree animation and a game event queue. The door, well, stump, tree, tree
 * extras and snowman spines are loaded once in doPreload and kept across attaches. doAfterAttach
 * builds controllers and actors around them, subscribes to context, sky and weather changes and
 * starts the actors; doDetach undoes this in roughly reverse order. doInit allocates a native
 * spine manager id, which doDispose checks and destroys after releasing the spines. Debug keys and
 * named special events trigger single actor behaviours, and tap listeners cycle character skins.
 */
package village.life

import ch.CatActor
import hh.DogActor
import event.EventController as GameEventQueue
import jc.LandscapePart
import fc.LandscapeContextDelta
import app.grandpa.Scene1Script
import app.grandpa.VillageScriptedActor
import nh.HorseActor
import math.Color4 as Color
import weather.WeatherController
import rs.core.event.EventListener
import rs.core.event.DeltaEvent
import rs.core.log
import task.Task
import rs.core.task.TaskGroup
import rs.lib.mp.pixi.ValueEvent
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.gl.actor.ActorUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import gh.CowActor
import rh.PigActor
import sh.TractorActor
import jh.GrandmaActor
import fh.BenchController
import fh.DoorController
import dh.ChickenFlock
import app.DebugFlags
import skeleton.Actor
import u7.SpineManagerFactory
import o6.SpineEngine
import math.MathUtil as MathUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class LifePart(landscape: VillageLandscape, path: String) : LandscapePart(landscape, path) {
    /**
     * Only doAfterAttach sets the lateinit actor fields, so reading any of them before the first
     * attach throws UninitializedPropertyAccessException.
     */
    private lateinit var tractorActor: TractorActor
    /**
     * doPreload callbacks fill these spine fields, and they survive detach; only doDispose
     * releases them.
     */
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    var treeSpine: SpineObject? = null
        private set
    private var treeAddSpine: SpineObject? = null
    /**
     * Stays null when doPreload skipped the snowman because it was not built within the last week
     * and no debug flag asked for it.
     */
    var snowmanSpine: SpineObject? = null
    /**
     * Counts taps on colorCycleListener; its value modulo 4 picks the next horse skin.
     */
    private var horseSkinIndex: Int = 0
    val actorFactory = ActorFactory(this)
    /**
     * A new queue is made on every attach and the old one is disposed on detach, so an earlier
     * reference points to a disposed queue.
     */
    var gameEvents = GameEventQueue()
        private set
    var sceneController = SceneController(this)
        private set
    /**
     * Native spine manager handle: 0 until doInit runs, and 0 again after doDispose.
     */
    var spineManagerId: Long = 0
        private set

    /**
     * Built from the renderer on first access. doInit and doPausedChange switch its playback, and
     * doDispose disposes it.
     */
    val spineCache by lazy { SpineManagerFactory.create(renderer) }


    private val animationHelper = AnimationHelper(landscape)

    val grandpaIndices = listOf(24, 5, 0, 23, 1, 21, 22)
    lateinit var grandpaActor: VillageScriptedActor
    lateinit var dogActor: DogActor
    val dogIndices = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    lateinit var catActor: CatActor
    lateinit var horseActor: HorseActor
    lateinit var cowActor: CowActor

    lateinit var pigActor: PigActor
    lateinit var treeActor: Actor

    lateinit var grandmaActor: GrandmaActor
    /**
     * Attached to the stage on each attach and detached in doDetach.
     */
    val weatherController = WeatherController(this)
    /**
     * Current storm animation name on the tree_add spine
     */
    private var currentAnimationName = ""

    /**
     * The weather direction picks the first skin name: WEST gets a different first entry, and the
     * other two names are shared.
     */
    private fun grandmaSkinsFor(g: VillageLandscape): List<String> {
        if (g.weather.direction == Weather.Direction.WEST) {
            return listOf("american", "swim", "winter")
        }
        return listOf("russian", "swim", "winter")
    }

    /**
     * Only the cat and grandma are guarded with isInitialized; the other actors must exist from an
     * earlier doAfterAttach. An actor that is already disposed is skipped, so a second call leaves
     * the actors alone.
     */
    private fun disposeActors() {
        // The flock is detached before the container's children are disposed.
        chickenFlock.detach()
        container.disposeChildren()

        if (!(dogActor.isDisposed)) {
            dogActor.dispose()
        }


        if (::catActor.isInitialized && !(catActor.isDisposed)) {
            catActor.dispose()
        }

        if (!(horseActor.isDisposed)) {
            horseActor.dispose()
        }

        if (!(cowActor.isDisposed)) {
            cowActor.dispose()
        }

        if (!(pigActor.isDisposed)) {
            pigActor.dispose()
        }
        if (!(tractorActor.isDisposed)) {
            tractorActor.dispose()
        }
        if (::grandmaActor.isInitialized && !(grandmaActor.isDisposed)) {
            grandmaActor.dispose()
        }
        if (!(grandpaActor.isDisposed)) {
            grandpaActor.dispose()
        }
    }

    /**
     * Puts every spine load in one TaskGroup and starts it before returning, so the caller gets a
     * task that is already running. The five base spines must arrive non-null, or checkNotNull
     * throws inside the callback. The snowman loads only if it was built within the last week or a
     * debug flag asks for it, and it may be stored as null.
     */
    override fun doPreload(): Task {
        val group = TaskGroup()
        group.add(actorFactory.loadDoor { doorSpine = checkNotNull(it) })
        group.add(actorFactory.loadWell { wellSpine = checkNotNull(it) })
        group.add(actorFactory.loadStump { stumpSpine = checkNotNull(it) })
        group.add(actorFactory.loadTree { treeSpine = checkNotNull(it) })
        group.add(actorFactory.loadTreeAdd { treeAddSpine = checkNotNull(it) })
        if (isSnowmanBuilt() || DebugFlags.snowmanTest || DebugFlags.testMode) {
            group.add(actorFactory.loadSnowman { snowmanSpine = it })
        }
        group.start()
        return group
    }

    override fun doAfterAttach() {
        super.doAfterAttach()
        log("=== LifePart.doAfterAttach()")
        ActorUtils.prepare(container)
        animationHelper.refresh()
        // The queue disposed at the last detach is replaced before anything subscribes to it.
        gameEvents = GameEventQueue()
        weatherController.attach(stage)
        currentAnimationName = ""
        // doDetach removes these subscriptions through the same method references.
        landscape.context.onChange.add(::onLandscapeContextChange)
        landscape.stage.sky.onChange.add(::onSkyChange)
        landscape.stage.model.weather.onChange.add(::onWeatherChange)
        // The door spine must have been preloaded, or this throws IllegalStateException.
        val door = checkNotNull(doorSpine)
        doorController = DoorController(door, stage)
        benchController = BenchController(stage)
        chickenFlock = ChickenFlock(stage)
        // Every actor is created first, then finishCreate runs once, and only after that is any
        // actor started.
        grandpaActor = actorFactory.createGrandpaActor()
        dogActor = actorFactory.createDogActor()
        horseActor = actorFactory.createHorseActor()
        cowActor = actorFactory.createCowActor()
        pigActor = actorFactory.createPigActor()
        catActor = actorFactory.createCatActor()
        tractorActor = actorFactory.createTractorActor()
        grandmaActor = actorFactory.createGrandmaActor()
        actorFactory.finishCreate()
        // The horse starts in every mode; the other actors and the chicken flock start only
        // outside test mode.
        horseActor.start()
        if (!DebugFlags.testMode) {
            dogActor.start()
            cowActor.start()
            tractorActor.start()
            grandmaActor.start()
            catActor.start()
            chickenFlock.start()
        }
        // The static props are attached after the actors; attachTree returns the actor kept in
        // treeActor.
        actorFactory.attachWell(checkNotNull(wellSpine))
        actorFactory.attachStump(checkNotNull(stumpSpine))
        treeActor = actorFactory.attachTree(checkNotNull(treeSpine))
        actorFactory.attachTreeAdd(checkNotNull(treeAddSpine))
        // debugForced lives in the companion, so setting it affects every LifePart that attaches
        // afterwards.
        if (isSnowmanBuilt() || debugForced) {
            actorFactory.attachSnowman(snowmanSpine)
        }
        // In test mode the cat starts here instead, once the props are in place.
        if (DebugFlags.testMode) {
            catActor.start()
        }
        // Runs the sky handler once with no event, so the tree matches the current wind before the
        // first sky change arrives.
        onSkyChange(null)
        if (DebugFlags.debug) {
            onDebugAttach()
        }
        log("=== ~LifePart.doAfterAttach()")
    }

    /**
     * Stops the controllers, takes the preloaded spines out of their wrappers and disposes the
     * actors. It then drops the subscriptions, the weather controller and the event queue.
     */
    override fun doDetach() {
        log("=== LifePart.doDetach()")
        doorController.detach()
        sceneController.detach()
        // Each spine leaves its wrapper before disposeActors clears the container, which keeps it
        // out of that teardown so the next attach can reuse it. The snowman is found by a
        // recursive search.
        detachSpine(container.getChildByName("door_spn"), doorSpine)
        detachSpine(container.getChildByName("well_spn"), wellSpine)
        detachSpine(container.getChildByName("stump_spn"), stumpSpine)
        detachSpine(container.getChildByName("tree_spn"), treeSpine)
        detachSpine(container.getChildByName("tree_add_spn"), treeAddSpine)
        detachSpine(container.getChildByNameOrNullRecursive("snowman_spn"), snowmanSpine)
        disposeActors()
        landscape.context.onChange.remove(::onLandscapeContextChange)
        landscape.stage.sky.onChange.remove(::onSkyChange)
        landscape.stage.model.weather.onChange.remove(::onWeatherChange)
        weatherController.detach()
        // Pending events are cancelled before the queue itself is disposed; doAfterAttach makes a
        // new queue.
        gameEvents.cancelAll()
        gameEvents.dispose()
        log("=== ~LifePart.doDetach()")
    }

    /**
     * Releases the preloaded spines and the spine cache before the base disposal, then checks the
     * native manager and destroys it. A failed check throws IllegalStateException before the
     * destroy call and leaves spineManagerId unchanged.
     */
    override fun doDispose() {
        log("=== LifePart.doDispose()")
        if (isDisposed) throw IllegalStateException("LifePart is already disposed")
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeSpine)
        disposeSpine(treeAddSpine)
        disposeSpine(snowmanSpine)
        spineCache.dispose()
        super.doDispose()
        check(SpineEngine.runtime.checkConsistency(spineManagerId))
        SpineEngine.runtime.bridge.destroySpineManager(spineManagerId)
        spineManagerId = 0
    }

    /**
     * Matches cache playback to isPlay and allocates the native spine manager that doDispose later
     * destroys.
     */
    override fun doInit() {
        spineCache.setPlay(isPlay)
        spineManagerId = SpineEngine.runtime.bridge.createSpineManager()
    }

    /**
     * Handles only action 0. Each listed key code maps to one special event name, and all other
     * codes are ignored.
     */
    override fun doKeyEvent(e: ValueEvent) {
        if (e.action != 0) return

        when (e.keyCode) {
            8 -> runSpecialEvent("1")
            9 -> runSpecialEvent("2")
            10 -> runSpecialEvent("3")
            11 -> runSpecialEvent("4")
            31 -> runSpecialEvent("test_cat")
            32 -> runSpecialEvent("test_dog")
            35 -> runSpecialEvent("test_grandpa")
            36 -> runSpecialEvent("test_horse")
            41 -> runSpecialEvent("test_grandma")
            51 -> runSpecialEvent("test_cow")
        }
    }

    override fun doPausedChange(paused: Boolean) {
        spineCache.setPlay(!paused)
    }

    /**
     * Runs one named actor behaviour and returns true, or returns false for an unknown name.
     */
    override fun doSpecialEvent(name: String?):Boolean {
        // Returns false when the part is not attached or the name is null. Outside debug mode it
        // also returns false while grandpa has no script, because && binds tighter than ||.
        if (!isAttached || !DebugFlags.debug && grandpaActor.script == null || name == null) return false
         when (name) {
             "snowman" -> {
                 grandpaActor.buildSnowman(3) { }
             }

             "sunbathe" -> {
                 grandpaActor.sunbathe(1)
             }
             "artist" -> {
                 grandpaActor.paint(0)
             }

             "bucket" -> {
                 grandpaActor.carryBucket()
             }
             "guitar" -> {
                 grandpaActor.holdItem(1, 1)
             }

             "test_cat" -> {
                 // Skipped when the cat was never created.
                 if (::catActor.isInitialized) {
                     catActor.whenIdle { catActor.runTest() }
                 }
             }

             "test_cow" -> {
                 cowActor.whenIdle { cowActor.runTest() }
             }

             "test_dog" -> {
                 dogActor.whenIdle { dogActor.runTest() }
             }

             "tractor" -> {
                 tractorActor.whenIdle { tractorActor.drive(1) }
             }

             "test_grandma" -> {
                 grandmaActor.whenIdle { grandmaActor.runTest() }
             }

             "test_grandpa" -> {
                 grandpaActor.whenIdle { grandpaActor.runTest() }
             }

             "scythe" -> {
                 grandpaActor.mow()
             }

             "sleigh" -> {
                 grandpaActor.rideSleigh(1)
             }
             "tamburin" -> {
                 grandpaActor.playTambourine(1)
             }

             "patty_cake" -> {
                 grandpaActor.whenFree { grandpaActor.playPattyCake(1) }
             }

             "1" -> {
                 log("1")
                 grandpaActor.runScript(Scene1Script(grandpaActor))
             }

             "2" -> {
                 log("2")
             }
             "axe" -> {
                 grandpaActor.chopWood()
             }
             "cat" -> {
                 if (::catActor.isInitialized) {
                     catActor.startWalk()
                 }
             }
             "cow" -> {
                 cowActor.startWalk()
             }
             "cup" -> {
                 grandpaActor.drinkCup(3)
             }

             "dog" -> {
                 if (::dogActor.isInitialized) {
                     dogActor.startWalk()
                 }
             }

             "ski" -> {
                 grandpaActor.ski(1)
             }
             "book" -> {
                 grandpaActor.holdItem(3, 1)
             }

             "cart" -> {
                 // Winter picks scenario 4 or 5 and other seasons pick 2 or 3, at random.
                 val list: List<Int>
                 if (stage.model.season.value == "winter") {
                     list = listOf(4, 5)
                 } else {
                     list = listOf(2, 3)
                 }
                 horseActor.runScenario(list.random(), true)
             }

             "duck" -> {
                 grandpaActor.swim(true)
             }

             "fish" -> {
                 grandpaActor.whenIdle { grandpaActor.fish(1) }
             }

             "kite" -> {
                 grandpaActor.flyKite()
             }

             "milk" -> {
                 grandmaActor.milkCow(2)
             }
             "mona" -> {
                 grandmaActor.posePortrait(3) { grandpaActor.paintPortrait(1, 2) }
             }

             "swim" -> {
                 grandpaActor.swim(false)
             }
             "tree" -> {
                 grandpaActor.visitTree(1)
             }
             "yoga" -> {
                 grandpaActor.doYoga(1)
             }
             "bench" -> {
                 grandpaActor.sitOnBench(0)
             }

             "horse" -> {
                 // Picks scenario 0, 1 or 6 at random.
                 val horseAnimationIndices = mutableListOf(0, 1, 6)
                 horseActor.runScenario(horseAnimationIndices.random(), true)
             }

             "spade" -> {
                 grandpaActor.dig(1)
             }
             "turns" -> {
                 grandpaActor.makeTurns()
             }
             "grandma" -> {
                 grandmaActor.whenIdle { grandmaActor.startActivity() }
             }

             "balalayka" -> {
                 grandpaActor.holdItem(2, 1)
             }
             "mushroom" -> {
                 grandpaActor.pickMushrooms(1)
             }
             "dog_play" -> {
                 grandpaActor.playWithDog(dogActor, 3) { }
             }

             "thinking" -> {
                 grandpaActor.think(1)
             }
             "workout" -> {
                 grandpaActor.workout(1)
             }
             "pig_chase" -> {
                 grandpaActor.chasePig()
             }

             "test_horse" -> {
                 horseActor.whenIdle { horseActor.runTest() }
             }

             "skating" -> {
                 grandpaActor.skate(1)
             }

             else -> return false
        }
        return true
    }

    fun refreshAnimation() {
        animationHelper.refresh()
    }

    fun getCurrentAnimation() = animationHelper.getCurrent()

    /**
     * Both skin lists are computed on first use from the weather direction at that moment, then
     * kept for this part's lifetime.
     */
    private val grandmaSkins = lazy { grandmaSkinsFor(landscape) }

    private fun grandmaSkins(): List<String> = grandmaSkins.value

    private var grandmaSkinIndex = 0

    private var grandpaSkinIndex = 0

    private fun grandpaSkinsFor(g: VillageLandscape): List<String> {
        if (g.weather.direction == Weather.Direction.WEST) {
            return listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        }
        return listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
    }

    private val grandpaSkins = lazy { grandpaSkinsFor(landscape) }

    private fun grandpaSkins(): List<String> = grandpaSkins.value

    val grandmaCycleListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            // Taps are ignored while the part is detached.
            if (!isAttached) {
                return
            }
            // The index moves forward before it is used, so with three grandma skins the taps give
            // indices 1, 2, 0, 1. Reapplying the setup pose resets the skeleton after each skin
            // change.
            grandmaSkinIndex = grandmaSkinIndex + 1
            grandmaSkinIndex %= grandmaSkins().size
            grandmaActor.spineObject.skeleton.setSkin(grandmaSkins()[grandmaSkinIndex])
            grandmaActor.spineObject.skeleton.setToSetupPose()
        }
    }

    val grandpaCycleListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) {
                return
            }
            // Cycles the same way as grandma, over five skins for WEST and six for the other
            // direction.
            grandpaSkinIndex = grandpaSkinIndex + 1
            grandpaSkinIndex %= grandpaSkins().size
            grandpaActor.spineObject.skeleton.setSkin(grandpaSkins()[grandpaSkinIndex])
            grandpaActor.spineObject.skeleton.setToSetupPose()
        }
    }

    val colorCycleListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) {
                return
            }
            val spine = horseActor.spineObject
            // The value before the increment chooses the skin, so taps give white, grey, brown,
            // black and then white again.
            val index = horseSkinIndex
            horseSkinIndex = horseSkinIndex + 1
            when (index % 4) {
                0 -> spine.skeleton.setSkin("white")
                1 -> spine.skeleton.setSkin("grey")
                2 -> spine.skeleton.setSkin("brown")
                3 -> spine.skeleton.setSkin("black")
            }
            spine.skeleton.setToSetupPose()
        }
    }

    lateinit var chickenFlock: ChickenFlock


    /**
     * Updates the chickens when the delta marks everything or the season as changed. The event
     * must be a non-null DeltaEvent that carries a LandscapeContextDelta, or the casts throw.
     */
    private fun onLandscapeContextChange(d: DeltaEvent?) {
        val v = (d as DeltaEvent).delta as LandscapeContextDelta
        if (v.all || v.season) {
            chickenFlock.update()
        }
    }

    val dayController = DayController(this)

    /**
     * Casts the constructor's landscape back to VillageLandscape.
     */
    val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    /**
     * Winter returns a blue-tinted, more transparent shadow; other seasons return a black one.
     */
    fun getShadowColor(): Color {
        return if (stage.model.season.value == "winter") Color(0.0f, 0.0f, 0.5019608f, 0.13725491f)
        else Color(0.0f, 0.0f, 0.0f, 0.27450982f)
    }

    /**
     * Turns wind speed into tree sway on treeSpine track 1 and into a storm overlay on tree_add.
     * It returns early at the first missing spine, state, track or GlActor.
     */
    private fun onSkyChange(d: DeltaEvent?) {
        // update tree alpha
        val windSpeed = landscape.context.windSpeed
        val sign = Math.signum(windSpeed)
        val progression = abs(windSpeed)
        // wind strength mapped to 0..1
        val alpha = min(max(0.6125f * (progression * progression) / 137.8125f, 0f), 1f)
        val spine = treeSpine ?: return
        val state = spine.state ?: return
        val track = state.getCurrent(1) ?: return

        // The sway weight takes the opposite sign of windSpeed and is 0 when there is no wind.
        track.alpha = -sign * alpha
        val child = container.getChildByName("tree_add_spn")
        val glChild = child as? GlActor ?: return
        val addSpine = treeAddSpine ?: return
        val addSpineState = addSpine.state ?: return
        // Positive wind gives direction 1; zero or negative wind gives 2.
        glChild.setDirection(if (sign > 0.0f) 1 else 2)
        var addTrack = addSpineState.getCurrent(0)
        val animationName: String
        // Below 0.2 there is no overlay, then three levels with steps at 0.333 and 0.666. For
        // example, alpha 0.25 in winter selects winter_storm_snow.
        if (landscape.context.state.season.value == "winter") {
            animationName = if (alpha < 0.2f) "" else if (alpha < 0.333f) "winter_storm_snow" else if (alpha < 0.666f) "winter_storm_snow2" else "winter_storm_snow3"
        } else {
            animationName = if (alpha < 0.2f) "" else if (alpha < 0.333f) "autumn_storm_leaf" else if (alpha < 0.666f) "autumn_storm_leaf2" else "autumn_storm_leaf3"
        }
        // With no overlay, looping is switched off instead of clearing the track.
        if (animationName == "") {
            addTrack?.loop = false
            // let the next storm start its animation again
            currentAnimationName = ""
        } else if (currentAnimationName != animationName) {
            // The name check stops a level that is already running from restarting on every sky
            // change.
            currentAnimationName = animationName
            addTrack = addSpineState.setAnimation(0, animationName, true)
        }
        // Playback speed is updated on every call, even when the animation did not change.
        addTrack?.timeScale = MathUtils.progress(alpha, 0.2f, 1f) * 1.2f + 0.35f
    }

    /**
     * A timestamp later than the model time gives a negative elapsed value, which also counts as
     * built.
     */
    private fun isSnowmanBuilt(): Boolean {
        // the snowman stays for one week (in ms) after it was built
        val elapsed = stage.model.time.value - landscape.settings.getTimestamp("snowman_build_timestamp")
        return elapsed <= 604800000L
    }

    /**
     * Keeps at most one rain event queued while rain is active and removes it when the rain stops.
     */
    private fun onWeatherChange(o: Any?) {
        if (stage.model.weather.current.rain.isActive()) {
            if (!gameEvents.has("rain")) {
                // The has check stops repeated weather changes from stacking duplicate rain
                // events.
                gameEvents.add(GameEventQueue.GameEvent("rain", null), 8000)
            }
        } else {
            gameEvents.remove("rain")
        }
    }

    /**
     * Does nothing unless the parent is a GlActor that is not disposed and a spine was loaded.
     */
    private fun detachSpine(parent: DisplayObject?, spine: SpineObject?) {
        val glActor = parent as? GlActor ?: return
        if (glActor.isDisposed || spine == null) return

        glActor.removeChild(spine)
        // An empty DisplayObject replaces the content, so the wrapper no longer refers to the
        // removed spine.
        glActor.content = DisplayObject()
    }

    /**
     * Null and already disposed spines are skipped, so a second call has no further effect.
     */
    private fun disposeSpine(spine: SpineObject?) {
        if (spine == null || spine.isDisposed) return

        spine.dispose()
    }

    private fun onDebugAttach() {
    }

    lateinit var doorController: DoorController

    lateinit var benchController: BenchController

    /**
     * Accessors for other components. The ones backed by actors throw before the first attach
     * because their fields are lateinit, and mainActor and playerActor both return the grandma.
     */
    fun getPathGraph(): path.PathGraph = villageLandscape.pathGraph
    @JvmName("weatherControllerOf") fun getWeatherController(): WeatherController = weatherController
    fun getEventController(): GameEventQueue = gameEvents
    val chickenController: ChickenFlock get() = chickenFlock
    val mainActor: GrandmaActor get() = grandmaActor
    val playerActor: GrandmaActor get() = grandmaActor
    fun toImageSpace3d(obj: DisplayObject?): math.Vector3 = villageLandscape.toImageSpace3d(obj)

    companion object {
        // Shared by all instances and read only in doAfterAttach, when it decides whether to
        // attach the snowman.
        private var debugForced: Boolean = false

        fun setDebugForced(value: Boolean) {
            debugForced = value
        }
    }

}
