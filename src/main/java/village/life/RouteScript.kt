package village.life

import behavior.Behavior
import behavior.CallbackBehavior
import behavior.EndBehavior
import behavior.MoveBehavior
import math.Vector2
import skeleton.Actor

/**
 * A village actor's script: a plan of walks along the path nodes and clips, queued when the
 * script starts (or when [replan] asks for a new one); once the plan has run the script is idle.
 * The actor stays where the plan left it when the script ends.
 */
open class RouteScript(
    id: String,
    actor: Actor,
    protected val homeNode: Int,
    private val spawnOnStart: Boolean = true,
    private val build: (RouteScript.() -> Unit)? = null
) : ScriptBase(id, actor, 0u) {
    /**
     * The plan is queued once per start, unless replan asks for a new one.
     */
    private var planned = false
    private var didSpawn = false
    private var lastNode = -1
    private var offPath = false

    init {
        disappearOnEnd = false
    }

    override fun onStart() {
        super.onStart()
        if (spawnOnStart && !actor.isVisible()) {
            comeOut(homeNode)
            // Setting lastNode here does not survive: setupScript resets it just below.
            lastNode = homeNode
        }
        // planned at once, so that a script just started is not taken for idle before its first tick
        setupScript()
    }

    override fun setupScript() {
        if (planned) return
        planned = true
        // With lastNode reset, the plan's first walkTo begins with a move to the node nearest the
        // actor.
        lastNode = -1
        plan()
    }

    /**
     * Queues the script's plan; runs when the queue first runs dry.
     */
    protected open fun plan() {
        build?.invoke(this)
    }

    /**
     * Drops what is queued and what runs now, and plans again with [block].
     */
    fun replan(block: RouteScript.() -> Unit) {
        cmdQueue.clear()
        // The next walkTo starts from the node nearest the actor, not from the old plan's end.
        lastNode = -1
        offPath = false
        planned = true
        block()
        setCmd(EndBehavior())
    }

    /**
     * Makes the actor appear at the node now (the first time through a spawn).
     */
    fun comeOut(node: Int) {
        // The spawn happens only the first time; later calls move the actor to the node and show
        // it.
        if (!didSpawn) {
            didSpawn = true
            spawn(node)
        } else {
            setPositionToNode(node)
            actor.setVisible(true)
        }
    }

    fun currentNode(): Int {
        if (lastNode >= 0) return lastNode
        // Read at planning time, from where the actor stands then, not from where it will be when
        // the move runs.
        return pathMap.findNearest(Vector2(actor.getWorldX(), actor.getWorldZ()))
    }

    /**
     * Queues the walk along the walkways from where the plan is now to the node.
     */
    fun walkTo(node: Int) {
        val from = currentNode()
        if (lastNode < 0 || offPath) {
            // first step from wherever the actor stands, or back from a point off the path
            addCmd(MoveBehavior(from))
            offPath = false
        }
        // The path begins at the start node, where the plan already is, so that step is dropped.
        for (n in pathMap.findPath(from, node).drop(1)) {
            addCmd(MoveBehavior(n))
        }
        // Tracks where the plan will be once these moves run, not where the actor is now.
        lastNode = node
    }

    fun walkRoute(nodes: List<Int>) {
        for (n in nodes) walkTo(n)
    }

    /**
     * Queues a walk to a point near the node.
     */
    fun walkNear(node: Int, offset: Vector2) {
        walkTo(node)
        val move = MoveBehavior(node, MoveBehavior.Mode.MOVE_OFFSET)
        move.setOffset(offset)
        addCmd(move)
        // The next walkTo first returns to this node before following walkways.
        offPath = true
    }

    fun appearAt(node: Int) {
        addCmd(CallbackBehavior { comeOut(node) })
        // Set at planning time, so the walks queued after this start from that node.
        lastNode = node
        offPath = false
    }

    fun goIn() {
        addCmd(CallbackBehavior { actor.setVisible(false) })
    }

    fun play(clip: String, times: Int = 1) {
        // A count of 0 or less queues nothing.
        for (i in 0 until times) addPlayAnimation(clip)
    }

    fun rest(clip: String = "idle") {
        addPlayAnimation(clip, true)
    }

    /**
     * Waits until the condition holds.
     */
    fun waitFor(done: () -> Boolean) {
        addCmd(object : Behavior() {
            override fun getName() = "waitFor"
            override fun tick(dt: Float) = runUntil(dt, done)
        })
    }

    /**
     * The following moves walk.
     */
    fun useWalk(prefix: String = "walk") {
        // Takes effect when the queue reaches this point, not at planning time.
        then {
            startWalk()
            animPrefix = prefix
        }
    }

    /**
     * The following moves run.
     */
    fun useRun() {
        then { startRun() }
    }

    fun then(block: () -> Unit) {
        addCmd(CallbackBehavior { block() })
    }
}
