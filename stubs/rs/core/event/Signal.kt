// Stand-in for the host: the engine's signals (handlers are function references, lambdas or EventListeners).
package rs.core.event

/**
 * A signal with one argument. Handlers are `(T) -> Unit` functions (bound function references
 * compare equal, so `remove(::f)` removes what `add(::f)` added) or [EventListener]s.
 * A handler is added once; handlers removed during a dispatch are not called.
 */
class Signal<T> {
    private val handlers = ArrayList<Any>()

    val size: Int get() = handlers.size

    fun add(handler: (T) -> Unit) = addHandler(handler)

    fun add(listener: EventListener<T>) = addHandler(listener)

    fun remove(handler: (T) -> Unit) = handlers.remove(handler)

    fun remove(listener: EventListener<T>) = handlers.remove(listener)

    fun has(handler: (T) -> Unit) = handlers.contains(handler)

    fun has(listener: EventListener<T>) = handlers.contains(listener)

    fun removeAll() = handlers.clear()

    @Suppress("UNCHECKED_CAST")
    fun dispatch(value: T) {
        for (h in handlers.toList()) {
            if (!handlers.contains(h)) continue
            if (h is EventListener<*>) (h as EventListener<T>).onEvent(value)
            else (h as (T) -> Unit).invoke(value)
        }
    }

    private fun addHandler(h: Any): Boolean {
        if (handlers.contains(h)) return false
        return handlers.add(h)
    }
}

/** A signal without an argument, for handlers like `actor.onDirectionChange.add(this::f)`. */
class SimpleSignal {
    private val handlers = ArrayList<() -> Unit>()

    val size: Int get() = handlers.size

    fun add(handler: () -> Unit): Boolean {
        if (handlers.contains(handler)) return false
        return handlers.add(handler)
    }

    fun remove(handler: () -> Unit) = handlers.remove(handler)

    fun has(handler: () -> Unit) = handlers.contains(handler)

    fun removeAll() = handlers.clear()

    fun dispatch() {
        for (h in handlers.toList()) {
            if (handlers.contains(h)) h()
        }
    }
}
