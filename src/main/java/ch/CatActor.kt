/*
 * Gives the cat three plans anchored at node 41: resting sits there, the walk follows the WALK
 * nodes in order and returns, and the test walks, plays clips and comes back. Every plan ends with
 * rest("sit") at the home node.
 */
package ch

import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import village.life.RouteScript
import village.life.VillageActor

/**
 * The cat: sits by the house, takes a walk round the yard, and has a test routine.
 */
class CatActor(landscapeView: LandscapeView) : VillageActor(landscapeView, "cat") {
    override fun createRestScript(): ActorScript = RouteScript("cat_life", this, HOME_NODE) {
        rest("sit")
    }

    override fun startWalk() {
        runPlan("cat_walk", HOME_NODE) {
            useWalk()
            walkRoute(WALK)
            walkTo(HOME_NODE)
            rest("sit")
        }
    }

    override fun runTest() {
        runPlan("cat_test", HOME_NODE) {
            walkTo(40)
            play("wash")
            play("jump")
            // Only the steps after useRun() get the run gait; the earlier walk to node 40 does
            // not.
            useRun()
            walkTo(HOME_NODE)
            play("sit_down")
            rest("sit")
        }
    }

    companion object {
        const val HOME_NODE = 41
        /**
         * Node 40 is also where the test routine washes and jumps.
         */
        val WALK = listOf(40, 3, 25, 0, 2)
    }
}
