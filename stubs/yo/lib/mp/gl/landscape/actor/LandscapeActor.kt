// Stand-in for the engine: an actor placed in the landscape (screen position and distance through the view's camera, physics shapes).
package yo.lib.mp.gl.landscape.actor

import landscape.LandscapeView
import math.Vector2
import math.Vector3
import physics.PhysicsApi
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Path

open class LandscapeActor @JvmOverloads constructor(
    val landscapeView: LandscapeView,
    content: DisplayObject? = null
) : GlActor() {
    /** 0 = the actor's coordinates are landscape coordinates, 1 = world coordinates. */
    var coordinateSpace: Int = 0

    /** Ids of this actor's bodies in the physics world, in creation order. */
    val physicsBody = ArrayList<Long>()
    private val joints = ArrayList<Long>()

    init {
        if (content != null) setContent(content)
    }

    private fun screen(): Vector2 = landscapeView.getCamera().project(Vector3(getWorldX(), getWorldY(), getWorldZ()))

    fun getScreenX(): Float = screen().data[0]

    fun getScreenY(): Float = screen().data[1]

    /** Distance from the eye, in meters. */
    fun getDistanceMeters(): Float =
        maxOf(0f, getWorldZ() + landscapeView.getCamera().distance) / WORLD_UNITS_PER_METER

    /** One convex body for the content at the actor's position. */
    fun addConvexShape(density: Float, friction: Float, restitution: Float, damping: Float, centerX: Float, centerY: Float): Long {
        val id = world().createBody(
            "convex", floatArrayOf(density, friction, restitution, damping, centerX, centerY), getWorldX(), getWorldY()
        )
        physicsBody.add(id)
        return id
    }

    /**
     * A chain of bodies, one per point of the content path, joined in order so that the chain is
     * [length] long; returns the joint ids.
     */
    fun addRopeShape(
        length: Float,
        density: Float,
        gravity: Vector2,
        stiffness: Float,
        pointed: Boolean,
        highlightFirst: Boolean = false
    ): List<Long> {
        val points = (getContent() as Path).points
        val flags = floatArrayOf(density, gravity.data[0], gravity.data[1], stiffness, if (pointed) 1f else 0f, if (highlightFirst) 1f else 0f)
        val first = physicsBody.size
        val ox = if (coordinateSpace == 1) 0f else getWorldX()
        val oy = if (coordinateSpace == 1) 0f else getWorldY()
        for (p in points) {
            physicsBody.add(world().createBody("rope", flags, ox + p.data[0], oy + p.data[1]))
        }
        val segment = if (points.size > 1) length / (points.size - 1) else 0f
        val ids = ArrayList<Long>()
        for (i in first + 1 until physicsBody.size) {
            ids.add(world().createJoint(physicsBody[i - 1], physicsBody[i], segment))
        }
        joints.addAll(ids)
        return ids
    }

    /** Joins this actor's body [bodyIndex] to [other]'s body [otherBodyIndex] at the anchors; returns the joint id. */
    fun addJointBall(other: LandscapeActor, bodyIndex: Int, otherBodyIndex: Int, anchor: Vector2, otherAnchor: Vector2): Long {
        val a = physicsBody[bodyIndex]
        val b = other.physicsBody[otherBodyIndex]
        val id = world().createJoint(a, b, otherAnchor.sub(anchor).length())
        joints.add(id)
        return id
    }

    /** Removes this actor's bodies (and their joints) from the physics world. */
    fun removeShape() {
        for (id in physicsBody) world().destroyBody(id)
        physicsBody.clear()
        joints.clear()
    }

    fun applyTorque(torque: Float) {
        if (physicsBody.isNotEmpty()) world().applyTorque(physicsBody[0], torque)
    }

    override fun dispose() {
        if (isDisposed()) return
        removeShape()
        super.dispose()
    }

    private fun world() = PhysicsApi.box2d.world

    companion object {
        const val WORLD_UNITS_PER_METER = 100f
    }
}
