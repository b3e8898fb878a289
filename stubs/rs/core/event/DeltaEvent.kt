// Stand-in for the host: a change event that carries what changed (`delta`).
package rs.core.event

open class DeltaEvent(val type: String, val delta: Any? = null) {
    override fun toString() = "DeltaEvent($type, $delta)"
}
