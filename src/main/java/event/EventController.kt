package event

import app.Platform
import rs.core.event.EventListener
import village.life.ScriptBase

/**
 * The village's event hub. Events are dispatched to the listeners subscribed to their type at
 * once, or queued to arrive after a delay on the game clock; a posted sticky event also reaches
 * listeners that subscribe later, until it is removed.
 */
class EventController {
    open class GameEvent(
        val type: String,
        val source: Any?,
        val data: Any? = null,
        val updateRequired: Boolean = false,
        val sticky: Boolean = false
    ) {
        val name: String
            get() = type

        @JvmName("nameOf")
        fun getName(): String = type

        /**
         * The script that sent the event, or null when no script sent it.
         */
        val target: ScriptBase?
            get() = source as? ScriptBase

        /**
         * The event's data as a number, 0 when it carries none.
         */
        val value: Int
            get() = data as? Int ?: 0

        override fun toString(): String = "GameEvent($type)"
    }

    private class Pending(val event: GameEvent) {
        var cancelled = false
    }

    private val listeners = LinkedHashMap<String, MutableList<EventListener<*>>>()
    private val allListeners = ArrayList<EventListener<*>>()
    private val stickyEvents = LinkedHashMap<String, GameEvent>()
    private val pending = ArrayList<Pending>()
    private val states = HashSet<String>()

    fun subscribe(type: String, listener: EventListener<*>) {
        val list = listeners.getOrPut(type) { ArrayList() }
        // Subscribing twice keeps one entry.
        if (!list.contains(listener)) list.add(listener)
        // A stored sticky event of this type is delivered on every call, even to a listener
        // already subscribed.
        stickyEvents[type]?.let { deliver(listener, it) }
    }

    fun addListener(type: String, listener: EventListener<*>) = subscribe(type, listener)

    fun addEventListener(type: String, listener: EventListener<*>) = subscribe(type, listener)

    /**
     * Subscribes the listener to every event type.
     */
    fun register(listener: EventListener<*>) {
        if (!allListeners.contains(listener)) allListeners.add(listener)
    }

    fun unsubscribe(listener: EventListener<*>) {
        listeners.values.forEach { it.remove(listener) }
        allListeners.remove(listener)
    }

    fun removeListener(listener: EventListener<*>) = unsubscribe(listener)

    /**
     * Dispatches the event; a script's [ScriptBase.TypedCmd] also enters the state of its name.
     * A listener subscribed both to the type and to every event gets it once.
     */
    fun dispatch(e: GameEvent) {
        // The state is entered before any listener runs, so hasState is already true inside them.
        if (e is ScriptBase.TypedCmd) states.add(e.type)
        // A fresh set, so a listener subscribed to both the type and everything gets the event
        // once. Type listeners come first. Changes made during dispatch do not affect this loop.
        val targets = LinkedHashSet<EventListener<*>>(listeners[e.type] ?: emptyList())
        targets.addAll(allListeners)
        for (listener in targets) {
            deliver(listener, e)
        }
    }

    /**
     * Dispatches the event; a sticky one is kept for later subscribers until [removeEvent].
     */
    fun post(e: GameEvent) {
        // Stored before dispatch; a later sticky event of the same type replaces it.
        if (e.sticky) stickyEvents[e.type] = e
        dispatch(e)
    }

    fun removeEvent(type: String) {
        stickyEvents.remove(type)
    }

    /**
     * Ends the state that a script entered by dispatching its [ScriptBase.TypedCmd], and the
     * states named under it ("fishing" ends "fishing_sleep").
     */
    fun setState(value: String) {
        // "fishing" ends "fishing" and "fishing_sleep", but not "fishingrod".
        states.removeAll { it == value || it.startsWith("${value}_") }
    }

    fun hasState(value: String): Boolean = value in states

    /**
     * Queues the event to be dispatched after [delayMs] of game time.
     */
    fun add(e: GameEvent, delayMs: Int) {
        val p = Pending(e)
        pending.add(p)
        // Throws IllegalStateException when there is no platform thread.
        checkNotNull(Platform.getThread()).setTimeout({
            // The timer itself is never cleared; a cancelled entry still fires and does nothing.
            if (!p.cancelled) {
                pending.remove(p)
                dispatch(p.event)
            }
        }, delayMs.toLong())
    }

    /**
     * Sees only queued events, not sticky ones.
     */
    fun has(type: String): Boolean = pending.any { it.event.type == type }

    fun remove(type: String) {
        // filter makes a copy first, so removing from pending does not disturb the loop.
        pending.filter { it.event.type == type }.forEach {
            it.cancelled = true
            pending.remove(it)
        }
    }

    /**
     * Cancels the queued events that [source] sent and that have not arrived yet.
     */
    fun removeFrom(source: Any?) {
        // Matched by identity: an equal but different source keeps its events.
        pending.filter { it.event.source === source }.forEach {
            it.cancelled = true
            pending.remove(it)
        }
    }

    fun cancelAll() {
        pending.forEach { it.cancelled = true }
        pending.clear()
    }

    /**
     * Queued events are cancelled before the listeners go, so none arrive afterwards.
     */
    fun dispose() {
        cancelAll()
        listeners.clear()
        allListeners.clear()
        stickyEvents.clear()
        states.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(listener: EventListener<*>, e: GameEvent) {
        (listener as EventListener<Any?>).onEvent(e)
    }
}
