package village.life

import app.DebugFlags

import app.Platform
import app.grandpa.VillageScriptedActor
import ch.CatActor
import gh.CowActor
import hh.DogActor
import jh.GrandmaActor
import nh.HorseActor
import rh.PigActor
import rs.lib.mp.spine.SpineObject
import sh.TractorActor
import skeleton.Actor
import task.Task

/**
 * Creates the village's actors and scenery for a [LifePart]: every actor gets its skeleton (a
 * SpineObject content), its place at its home node and its spot in the part's container; the
 * grandpa, grandma and horse get the part's tap listeners. The scenery spines (door, well,
 * stump, tree, tree_add, snowman) are loaded here and attached as actors named "<name>_spn".
 */
class ActorFactory(private val part: LifePart) {
    /**
     * Kept so that finishCreate can attach the door after the actors.
     */
    private var doorSpine: SpineObject? = null
    /**
     * Keyed by skeleton name, checked against ACTOR_NAMES in finishCreate, then cleared.
     */
    private val created = LinkedHashMap<String, Actor>()

    init {
        // The part is built with its landscape; the landscape hands it to the scripts
        // (ScriptBase.getVillageView()).
        part.villageLandscape.setLifePart(part)
    }

    private val landscapeView
        get() = part.landscape.view

    private val paths
        get() = part.villageLandscape.pathGraph

    // --- scenery

    /**
     * A task that loads the named spine on the next frame and hands it to [onLoaded].
     */
    private fun loadSpine(name: String, onLoaded: (SpineObject?) -> Unit): Task {
        return object : Task("load $name") {
            override fun doStart() {
                // If the task is already done when this runs, nothing is loaded.
                val load = {
                    if (!isDone) {
                        val spine = SpineObject()
                        spine.setName(name)
                        spine.load("$name.skel", name)
                        onLoaded(spine)
                        finish()
                    }
                }
                val thread = Platform.getThread()
                // Without a platform thread, the spine loads at once inside doStart.
                if (thread == null) load() else thread.setTimeout(load, 0L)
            }
        }
    }

    fun loadDoor(onLoaded: (SpineObject?) -> Unit): Task = loadSpine("door") {
        doorSpine = it
        onLoaded(it)
    }

    fun loadWell(onLoaded: (SpineObject?) -> Unit): Task = loadSpine("well", onLoaded)

    fun loadStump(onLoaded: (SpineObject?) -> Unit): Task = loadSpine("stump", onLoaded)

    fun loadTree(onLoaded: (SpineObject?) -> Unit): Task = loadSpine("tree", onLoaded)

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): Task = loadSpine("tree_add", onLoaded)

    fun loadSnowman(onLoaded: (SpineObject?) -> Unit): Task = loadSpine("snowman", onLoaded)

    /**
     * Puts the spine in the part's container as an actor named "<name>_spn" at the node.
     */
    private fun attachScenery(name: String, spine: SpineObject, node: Int, animation: String): Actor {
        val actor = Actor(landscapeView)
        actor.setName("${name}_spn")
        actor.setContent(spine)
        // The scenery stands exactly on the node's position.
        val p = paths.getNode(node).getPosition()
        actor.setWorldX(p.data[0])
        actor.setWorldZ(p.data[1])
        spine.setPlaying(true)
        spine.getState().setAnimation(0, animation, true)
        part.container.addChild(actor)
        return actor
    }

    fun attachDoor(spine: SpineObject): Actor = attachScenery("door", spine, VillageActor.HOUSE_NODE, "idle")

    fun attachWell(spine: SpineObject): Actor = attachScenery("well", spine, WELL_NODE, "idle")

    fun attachStump(spine: SpineObject): Actor = attachScenery("stump", spine, STUMP_NODE, "idle")

    /**
     * The tree: track 0 idles, track 1 holds the wind lean that the part's sky updates mix in.
     */
    fun attachTree(spine: SpineObject): Actor {
        val actor = attachScenery("tree", spine, TREE_NODE, "idle")
        // The wind lean starts at alpha 0 and shows nothing until the sky updates raise it.
        val lean = spine.getState().setAnimation(1, "wind", true)
        lean.setAlpha(0f)
        return actor
    }

    fun attachTreeAdd(spine: SpineObject): Actor {
        val actor = attachScenery("tree_add", spine, TREE_NODE, "idle")
        // the storm animations play on track 0; nothing plays while calm
        spine.getState().setEmptyAnimation(0, 0f)
        return actor
    }

    /**
     * Attaches the snowman where GrandpaSnowman builds it, 90 across and 80 back from its node;
     * when it was not preloaded it is loaded now and kept on the part.
     */
    fun attachSnowman(spine: SpineObject?): Actor {
        var s = spine
        if (s == null) {
            s = SpineObject()
            s.setName("snowman")
            s.load("snowman.skel", "snowman")
            part.snowmanSpine = s
        }
        val actor = attachScenery("snowman", s, SNOWMAN_NODE, "idle")
        // Node 8 at (-520, 600) puts the snowman at (-430, 520).
        actor.setWorldX(actor.getWorldX() + 90f)
        actor.setWorldZ(actor.getWorldZ() - 80f)
        return actor
    }

    // --- actors

    private fun <T : Actor> setUp(actor: T, skeleton: String, node: Int, skin: String?): T {
        actor.setAtlasName(skeleton)
        actor.setSkeletonNames(arrayOf("$skeleton.skel"))
        actor.setDefaultAnimation("idle")
        actor.setZOrderUpdateEnabled(true)
        // With the debug flags on, the scripts trace the actor's commands and animations.
        actor.setDebug(DebugFlags.isDebug)
        // Every actor starts at its home node, hidden until its script brings it out.
        val p = paths.getNode(node).getPosition()
        actor.setWorldX(p.data[0])
        actor.setWorldZ(p.data[1])
        actor.setVisible(false)
        part.container.addChild(actor)
        actor.load { a ->
            if (skin != null) {
                a.getSpineObject().getSkeleton().setSkin(skin)
                // Setting a skin alone does not refresh the attachments already shown. Resetting
                // to the setup pose makes the new skin visible.
                a.getSpineObject().getSkeleton().setToSetupPose()
            }
        }
        // The same skeleton name twice overwrites the entry, so the check in finishCreate counts
        // names, not actors.
        created[skeleton] = actor
        return actor
    }

    /**
     * WEST picks the first skin; every other weather direction picks the second.
     */
    private fun regional(west: String, east: String): String =
        if (part.villageLandscape.weather.direction == Weather.Direction.WEST) west else east

    fun createGrandpaActor(): VillageScriptedActor {
        val actor = setUp(VillageScriptedActor(landscapeView, "grandpa"), "grandpa", VillageActor.HOUSE_NODE, regional("american", "holiday"))
        actor.onTap.add(part.grandpaCycleListener)
        return actor
    }

    fun createGrandmaActor(): GrandmaActor {
        val actor = setUp(GrandmaActor(landscapeView), "grandma", VillageActor.HOUSE_NODE, regional("american", "russian"))
        actor.onTap.add(part.grandmaCycleListener)
        return actor
    }

    fun createHorseActor(): HorseActor {
        val actor = setUp(HorseActor(landscapeView), "horse", HorseActor.HOME_NODE, "brown")
        actor.onTap.add(part.colorCycleListener)
        return actor
    }

    /**
     * Node 39 is the dog's kennel.
     */
    fun createDogActor(): DogActor = setUp(DogActor(landscapeView, part.dogIndices), "dog", 39, null)

    fun createCatActor(): CatActor = setUp(CatActor(landscapeView), "cat", CatActor.HOME_NODE, null)

    fun createCowActor(): CowActor = setUp(CowActor(landscapeView), "cow", CowActor.HOME_NODE, null)

    /** No script moves the pig: it lies in its sty from the start. */
    fun createPigActor(): PigActor = setUp(PigActor(landscapeView), "pig", PigActor.HOME_NODE, null).also { it.setVisible(true) }

    fun createTractorActor(): TractorActor = setUp(TractorActor(landscapeView), "tractor", TractorActor.HOME_NODE, null)

    /**
     * Runs once every actor is created: checks them and puts the house door in front of the
     * house.
     */
    fun finishCreate() {
        for (name in ACTOR_NAMES) {
            // Throws IllegalStateException naming the first missing actor.
            check(created.containsKey(name)) { "ActorFactory.finishCreate(): $name was not created" }
        }
        val door = doorSpine
        // Needs loadDoor to have run. The door is attached only once, even if this runs again.
        if (door != null && part.container.getChildByName("door_spn") == null) {
            attachDoor(door).setPseudoZ(VillageLandscape.PSEUDO_Z)
        }
        // After clearing, a second call fails the check unless the actors are created again.
        created.clear()
        // The grandpa's life starts here: he rests in the house until a scene takes him out.
        (part.container.getChildByName("grandpa") as? VillageActor)?.start()
    }

    companion object {
        const val WELL_NODE = 40
        const val STUMP_NODE = 35
        const val TREE_NODE = 14
        /**
         * 8 is the snowman spot of the path graph.
         */
        const val SNOWMAN_NODE = 8

        val ACTOR_NAMES = listOf("grandpa", "dog", "horse", "cow", "pig", "cat", "tractor", "grandma")
    }
}
