package gh

import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import village.life.RouteScript
import village.life.VillageActor

/**
 * The cow: grazes on the pasture, walks round it, and has a test routine.
 */
class CowActor(landscapeView: LandscapeView) : VillageActor(landscapeView, "cow") {
    override fun createRestScript(): ActorScript = RouteScript("cow_life", this, HOME_NODE) {
        rest("eat")
    }

    override fun startWalk() {
        runPlan("cow_walk", HOME_NODE) {
            walkRoute(WALK)
            walkTo(HOME_NODE)
            rest("eat")
        }
    }

    override fun runTest() {
        runPlan("cow_test", HOME_NODE) {
            walkTo(27)
            play("moo")
            play("tail")
            walkTo(HOME_NODE)
            rest("eat")
        }
    }

    /**
     * Goes to its place and stands there to be milked until [endMilking]; it is idle once it stands.
     */
    fun standForMilking() {
        runPlan("cow_milk", HOME_NODE) {
            // Walks home first, even when already there, so the standing clip always follows a
            // move.
            walkTo(HOME_NODE)
            rest("stand")
        }
    }

    /**
     * The milking is over: it grazes again.
     */
    fun endMilking() {
        // rest() brings back the rest script, which grazes with "eat".
        rest()
    }

    companion object {
        const val HOME_NODE = 26
        /**
         * Home (26) sits inside the route; node 27 is the horse's home.
         */
        val WALK = listOf(28, 26, 27)
    }
}
