package village.life

import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import skeleton.Actor

/**
 * Common base of the village actors. An actor runs one script at a time. Once started, an actor
 * that has nothing else to do runs its resting script ([createRestScript]; by default it stays
 * in the house at node 2); when another script ends, the resting script comes back on the next
 * tick. Blocks queued with [whenIdle] / [whenFree] run once the actor is idle / free. The host
 * ticks the actor, which ticks its script; the pending blocks are checked after each tick.
 */
open class VillageActor(landscapeView: LandscapeView, name: String) : Actor(landscapeView) {
    /**
     * A queued block and the condition that releases it; it runs once and is then dropped.
     */
    private class Waiter(val condition: () -> Boolean, val block: () -> Unit)

    private val waiters = ArrayList<Waiter>()

    /**
     * The resting script now on the actor, if it rests.
     */
    var restScript: ActorScript? = null
        private set

    var isStarted = false
        private set

    init {
        setName(name)
    }

    /**
     * Starts the script on this actor; a script still running is cancelled first.
     */
    open fun runScript(s: ActorScript) {
        val current = script
        // Starting the script that already runs does not cancel it; a finished script needs no
        // cancel.
        if (current != null && current !== s && !current.isFinished) {
            current.cancel()
        }
        // Any other script clears restScript, so isFree stops treating the actor as resting.
        if (s !== restScript) restScript = null
        s.start()
    }

    /**
     * Runs a [RouteScript] that queues the plan [block] on this actor.
     */
    fun runPlan(id: String, homeNode: Int, spawnOnStart: Boolean = true, block: RouteScript.() -> Unit): RouteScript {
        val s = RouteScript(id, this, homeNode, spawnOnStart, block)
        runScript(s)
        return s
    }

    /**
     * The script the actor runs when it has nothing else to do.
     */
    protected open fun createRestScript(): ActorScript =
        RouteScript("${getName()}_home", this, HOUSE_NODE, false)

    /**
     * Puts the actor to rest: its resting script runs unless it runs already.
     */
    protected fun rest(): ActorScript {
        val current = restScript
        // While the resting script still runs, it is returned as it is, not rebuilt and restarted.
        if (current != null && current === script && !current.isFinished) return current
        val s = createRestScript()
        restScript = s
        runScript(s)
        return s
    }

    /**
     * True when no script runs on the actor, or only its resting script with nothing to do.
     */
    fun isFree(): Boolean {
        val s = script ?: return true
        if (s.isFinished) return true
        // A resting script counts as free only while it has nothing queued; one that is not a
        // ScriptBase always counts as free.
        return s === restScript && (s !is ScriptBase || s.isIdle())
    }

    /**
     * True when the actor is free or its script has nothing left to do.
     */
    fun isIdle(): Boolean {
        if (isFree()) return true
        val s = script
        return s is ScriptBase && s.isIdle()
    }

    /**
     * Runs the block once the actor is idle: at once if it is idle now.
     */
    fun whenIdle(block: () -> Unit) {
        whenTrue({ isIdle() }, block)
    }

    /**
     * Runs the block once the actor is free: at once if it is free now.
     */
    fun whenFree(block: () -> Unit) {
        whenTrue({ isFree() }, block)
    }

    /**
     * Runs the block at once when the condition holds, else on the first tick it holds.
     */
    protected fun whenTrue(condition: () -> Boolean, block: () -> Unit) {
        if (condition()) block() else waiters.add(Waiter(condition, block))
    }

    override fun tick(dtMs: Long) {
        super.tick(dtMs)
        // A tick that disposed the actor stops here, so no resting script and no queued block runs
        // on it.
        if (isDisposed()) return
        val s = script
        // Only a started actor falls back to rest; before start() a finished script leaves it with
        // none.
        if (isStarted && (s == null || s.isFinished)) {
            rest()
        }
        flushBlocks()
    }

    private fun flushBlocks() {
        if (waiters.isEmpty()) return
        // Iterates over a copy because a block may queue new waiters; contains() skips a waiter
        // already removed during this pass.
        for (w in ArrayList(waiters)) {
            if (waiters.contains(w) && w.condition()) {
                waiters.remove(w)
                w.block()
            }
        }
    }

    /**
     * Starts the actor's everyday life: its resting script.
     */
    open fun start() {
        isStarted = true
        rest()
    }

    /**
     * The actor's test routine.
     */
    open fun runTest() {
    }

    /**
     * Sends the actor on a walk.
     */
    open fun startWalk() {
    }

    override fun dispose() {
        // Cleared first so no queued block runs after dispose; with isStarted false, tick never
        // brings the resting script back.
        waiters.clear()
        isStarted = false
        val s = script
        if (s != null && !s.isFinished) {
            s.cancel()
        }
        super.dispose()
    }

    companion object {
        const val HOUSE_NODE = 2
    }
}
