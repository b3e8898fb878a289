package village.life

import dh.ChickenFlock
import fh.BenchController
import landscape.Landscape
import path.PathGraph
import path.VillagePaths
import rs.core.log
import math.Vector3
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.pixi.DisplayObject

/**
 * The village landscape: the host's landscape with the village's region ([weather]), its path
 * graph and its life part.
 */
class VillageLandscape(season: String = "summer", direction: Weather.Direction = Weather.Direction.EAST) :
    Landscape(season) {
    val weather = Weather(direction)

    val pathGraph: PathGraph = PathGraph.village

    var resourcePath: String = "village"

    private var lifePart: LifePart? = null

    /**
     * Creates the village's life part (once).
     */
    fun createLifePart(path: String = "life"): LifePart {
        val existing = lifePart
        // A disposed part is replaced; a new part is not stored here but only through setLifePart.
        if (existing != null && !existing.isDisposed) return existing
        return LifePart(this, path)
    }

    /**
     * Called by the part's ActorFactory when the part is built.
     */
    fun setLifePart(part: LifePart) {
        lifePart = part
    }

    /**
     * Throws IllegalStateException when no part has been set yet.
     */
    fun getLifePart(): LifePart = checkNotNull(lifePart) { "VillageLandscape has no LifePart" }

    fun getBench(): BenchController = getLifePart().benchController

    fun getChickens(): ChickenFlock = getLifePart().chickenFlock

    /**
     * What a scene at the bench watches for: the grandma coming near.
     */
    fun getBenchTarget(): ScriptBase.ApproachData = ScriptBase.ApproachData("grandma", null, 120f)

    /**
     * Screen x, y and the world depth of a display object: of its actor when it is an actor's
     * content.
     */
    fun toImageSpace3d(obj: DisplayObject?): Vector3 {
        // Actor content resolves to its parent actor; null or any other object gives the origin
        // (0, 0, 0).
        val actor = (obj as? GlActor) ?: (obj?.parent as? GlActor) ?: return Vector3(0f, 0f, 0f)
        val z = actor.getWorldZ()
        // Screen x and y are both projected with the actor's world z, which is also returned as
        // depth.
        return Vector3(projector.projectX(actor.getWorldX(), z), projector.projectY(actor.getWorldY(), z), z)
    }

    /**
     * Drops from the part's container the actors a scene has disposed.
     */
    fun release() {
        val part = lifePart ?: return
        val container = part.container
        // Collected into a list first, so removing does not change the children being scanned.
        val gone = container.children.filter { it is BaseActor && it.isDisposed }
        for (c in gone) container.removeChild(c)
        log("VillageLandscape.release(): ${gone.size} disposed actors removed")
    }

    companion object {
        /**
         * The back fence line (world z) in the yard between nodes 9 and 3.
         */
        fun getBoundaryZ(): Float = VillagePaths.BOUNDARY_Z

        /**
         * The pseudo-Z of the landscape's front layer (the house door).
         */
        fun getPseudoZ(): Int = PSEUDO_Z

        const val PSEUDO_Z = 100
    }
}
