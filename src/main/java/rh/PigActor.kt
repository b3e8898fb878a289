package rh

import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import village.life.RouteScript
import village.life.VillageActor

/**
 * The pig: lies in its sty behind the house; runs off along the back path when chased.
 */
class PigActor(landscapeView: LandscapeView) : VillageActor(landscapeView, "pig") {
    override fun createRestScript(): ActorScript = RouteScript("pig_life", this, HOME_NODE) {
        rest("lie")
    }

    override fun startWalk() {
        runPlan("pig_walk", HOME_NODE) {
            walkRoute(WALK)
            walkTo(HOME_NODE)
            rest("lie")
        }
    }

    override fun runTest() {
        runPlan("pig_test", HOME_NODE) {
            play("oink")
            walkTo(17)
            play("dig")
            walkTo(HOME_NODE)
            rest("lie")
        }
    }

    companion object {
        const val HOME_NODE = 16
        val WALK = listOf(17, 16, 15)
    }
}
