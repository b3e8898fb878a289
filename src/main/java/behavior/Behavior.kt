package behavior

import village.life.ScriptBase
import java.util.WeakHashMap
import kotlin.reflect.KClass

/**
 * A command of a script's queue. The script attaches and starts it, then ticks it every frame
 * until it ends itself, which starts the next queued command (or sets [EndBehavior]).
 */
abstract class Behavior {
    /**
     * Reading the script before attach throws, because it is lateinit.
     */
    lateinit var script: ScriptBase
        private set
    var isComplete = false
        private set

    open val actionName: String
        get() = ""
    open val stateId: String
        get() = ""

    open fun getTitle(): String = ""

    /**
     * Returns the first non-empty of actionName, stateId and getTitle, then the class name.
     * "behavior" is used only for a class with no simple name.
     */
    open fun getName(): String =
        actionName.ifEmpty { stateId.ifEmpty { getTitle().ifEmpty { this::class.simpleName ?: "behavior" } } }

    open fun getType(): KClass<*> = Behavior::class

    fun attach(script: ScriptBase) {
        this.script = script
        // setCmd attaches the command it is about to make current, so the last one attached is
        // the running one; the one it replaces stops, unless it has completed.
        current.put(script, this)?.takeUnless { it.isComplete }?.onStop()
    }

    /**
     * Runs when another command replaces this one before it has completed.
     */
    open fun onStop() {}

    /**
     * True while this is the script's running command.
     */
    val isCurrent: Boolean
        get() = current[script] === this

    open fun start() {
        // The hooks run in this order on every start; subclasses override whichever stage they
        // need.
        onEnter()
        enter()
        onBegin()
    }

    open fun onEnter() {}
    open fun enter() {}
    open fun onBegin() {}

    open fun tick(dt: Float) {
        update(dt)
        onTick(dt)
        step(dt)
    }

    open fun update(dt: Float) {}
    open fun onTick(dt: Float) {}
    open fun step(dt: Float) {}

    /**
     * Ends this command; the script's next queued command starts at once, or, with none queued,
     * [EndBehavior] asks the script for more. Does nothing once another command has replaced
     * this one.
     */
    fun complete() {
        // A second call, or a call from a command that was already replaced, does nothing, so
        // completing twice cannot skip a queued command.
        if (isComplete || !isCurrent) return
        isComplete = true
        onFinish()
        // onFinish runs before the next command starts. An empty queue gets an EndBehavior instead
        // of stopping.
        if (script.cmdQueue.isEmpty()) script.setCmd(EndBehavior()) else script.runNextCmd()
    }

    /**
     * Runs when the command completes, before the next one starts.
     */
    open fun onFinish() {}

    fun finish() = complete()

    protected fun isTrackDone(track: Int): Boolean {
        val entry = script.trackEntries[track]
        // An empty track counts as done, so waiting on a track with no clip completes on the first
        // check.
        return entry == null || entry.isComplete()
    }

    /**
     * Completes once the clip on the track has ended, running [onEnd] first.
     */
    fun updateTrack(track: Int, dt: Float, onEnd: () -> Unit = {}) {
        if (isTrackDone(track)) {
            onEnd()
            complete()
        }
    }

    /**
     * The two-argument form, callable as super.updateTrack(track, dt).
     */
    fun updateTrack(track: Int, dt: Float) = updateTrack(track, dt, {})

    fun updateAnimation(track: Int, dt: Float, onEnd: () -> Unit = {}) = updateTrack(track, dt, onEnd)
    fun updateTrackWith(track: Int, dt: Float, onEnd: () -> Unit = {}) = updateTrack(track, dt, onEnd)
    fun advance(track: Int, dt: Float, onEnd: () -> Unit = {}) = updateTrack(track, dt, onEnd)
    fun tickTrack(track: Int, dt: Float, onEnd: () -> Unit = {}) = updateTrack(track, dt, onEnd)
    fun waitForTrack(track: Int, dt: Float, onEnd: () -> Unit = {}) = updateTrack(track, dt, onEnd)

    /**
     * Seconds this command has been ticked through advanceTime.
     */
    var advancedTime = 0f
        private set

    fun advanceTime(dt: Float) {
        advancedTime += dt
    }

    /**
     * Completes on the first frame the condition holds.
     */
    fun runUntil(dt: Float, done: () -> Boolean) {
        // The condition is checked once per call, with no timeout; dt is not used.
        if (done()) complete()
    }

    fun waitUntil(dt: Float, done: () -> Boolean) = runUntil(dt, done)

    companion object {
        // Weak keys let a script that is no longer referenced drop out of the map, together with
        // its command.
        private val current = WeakHashMap<ScriptBase, Behavior>()
    }
}
