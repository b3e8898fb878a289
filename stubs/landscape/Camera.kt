// Stand-in for the host: the landscape camera (a pinhole over the ground plane); project and unproject round-trip.
package landscape

import math.Vector2
import math.Vector3

/**
 * World: x to the right, y up (0 = ground), z into the scene. Screen: x to the right, y down.
 * The eye is at (cameraX, eyeHeight, -distance); the horizon is at screen y [horizonY].
 * screenX = centerX + focal * (x - cameraX) / (z + distance)
 * screenY = horizonY + focal * (eyeHeight - y) / (z + distance)
 * It is also the landscape's projector (projectX / projectY).
 */
class Camera(
    var focal: Float = 1000f,
    var centerX: Float = 1024f,
    var horizonY: Float = 380f,
    var eyeHeight: Float = 300f,
    var distance: Float = 600f,
    var cameraX: Float = 0f,
) {
    private fun depth(z: Float): Float = maxOf(z + distance, MIN_DEPTH)

    fun scaleAt(z: Float): Float = focal / depth(z)

    fun projectX(x: Float, z: Float): Float = centerX + (x - cameraX) * scaleAt(z)

    fun projectY(y: Float, z: Float): Float = horizonY + (eyeHeight - y) * scaleAt(z)

    fun project(p: Vector3): Vector2 = Vector2(projectX(p.data[0], p.data[2]), projectY(p.data[1], p.data[2]))

    fun unprojectX(screenX: Float, z: Float): Float = cameraX + (screenX - centerX) / scaleAt(z)

    fun unprojectY(screenY: Float, z: Float): Float = eyeHeight - (screenY - horizonY) / scaleAt(z)

    /** The z of the ground point seen at [screenY] (points at or above the horizon are far away). */
    fun depthAt(screenY: Float): Float {
        val dy = maxOf(screenY - horizonY, focal * eyeHeight / MAX_DEPTH)
        return focal * eyeHeight / dy - distance
    }

    companion object {
        const val MIN_DEPTH = 1f
        const val MAX_DEPTH = 1_000_000f
    }
}
