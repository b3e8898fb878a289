package path

import math.Vector2

/**
 * A node of the village path graph: its id, its ground position (x, z) and its neighbours.
 * Every position read returns a copy, so callers may change what they get.
 */
class PathNode(val id: Int, private val x: Float, private val z: Float) {
    val neighbours = ArrayList<Int>()

    val position: Vector2
        get() = Vector2(x, z)

    /**
     * The JVM names keep these two functions apart from the getter of the position property, which
     * would also compile to getPosition().
     */
    @JvmName("positionCopy")
    fun getPosition(): Vector2 = Vector2(x, z)

    @JvmName("positionValue")
    fun position(): Vector2 = Vector2(x, z)

    fun point(): PathNode = this

    fun getPoint(): Vector2 = getPosition()

    /**
     * Straight ground distance in the x–z plane: node 2 at (0, 400) to node 3 at (300, 420) is
     * sqrt(90000 + 400) ≈ 300.67.
     */
    fun distanceTo(px: Float, pz: Float): Float {
        val dx = x - px
        val dz = z - pz
        return kotlin.math.sqrt(dx * dx + dz * dz)
    }

    fun distanceTo(other: PathNode): Float = distanceTo(other.x, other.z)

    override fun toString(): String = "PathNode($id, $x, $z)"
}
