package sh

import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import village.life.RouteScript
import village.life.VillageActor

/**
 * The tractor: parked at its shed; drives one of its routes and parks again.
 */
class TractorActor(landscapeView: LandscapeView) : VillageActor(landscapeView, "tractor") {
    /**
     * Between drives the tractor idles at the shed, node 33.
     */
    override fun createRestScript(): ActorScript = RouteScript("tractor_life", this, HOME_NODE) {
        rest("idle")
    }

    /**
     * Drives route [index] (1: round the pasture and the village road).
     */
    fun drive(index: Int) {
        // An unknown index throws instead of driving nothing.
        val route = ROUTES[index] ?: throw IllegalArgumentException("No tractor route $index")
        runPlan("tractor_drive_$index", HOME_NODE) {
            play("start")
            // Each stop in a route must share a walkway with the one before it. Route 1 runs
            // 27–26–28–3–4–6–7 and ends at 7, which has a walkway to the shed.
            walkRoute(route)
            walkTo(HOME_NODE)
            play("stop")
            rest("idle")
        }
    }

    companion object {
        const val HOME_NODE = 33
        val ROUTES = mapOf(
            1 to listOf(27, 26, 28, 3, 4, 6, 7)
        )
    }
}
