// Stand-in for the host: the one listener type of the engine's signals.
package rs.core.event

interface EventListener<T> {
    fun onEvent(value: T)
}
