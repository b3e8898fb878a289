/*
 * Gives the horse a grazing rest plan at node 27 and builds each scenario from a fixed node route
 * in ROUTES. Scenarios 2 and 3 are run with the "cart" clip prefix and 4 and 5 with "sleigh". For
 * those four, the plan harnesses, walks with the prefixed gait, returns and unharnesses before
 * grazing.
 */
package nh

import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import village.life.RouteScript
import village.life.VillageActor

/**
 * The horse: grazes at its paddock and runs its scenarios: 0, 1 and 6 alone, 2 and 3 with the
 * cart, 4 and 5 with the sleigh (winter).
 */
class HorseActor(landscapeView: LandscapeView) : VillageActor(landscapeView, "horse") {
    override fun createRestScript(): ActorScript = RouteScript("horse_life", this, HOME_NODE) {
        rest("eat")
    }

    /**
     * Runs scenario [index], breaking off what the horse does now (every caller passes [force]).
     */
    fun runScenario(index: Int, @Suppress("UNUSED_PARAMETER") force: Boolean) {
        // Only indexes 0 to 6 have routes; any other index throws before a plan starts.
        val route = ROUTES[index] ?: throw IllegalArgumentException("No horse scenario $index")
        // For index 2 this gives "cart": the horse plays "cart/harness", walks 26, 4, 3, 2, 34, 9
        // with "cart/walk", returns to 27 and plays "cart/unharness".
        val prefix = when (index) {
            2, 3 -> "cart"
            4, 5 -> "sleigh"
            else -> ""
        }
        runPlan("horse_scenario_$index", HOME_NODE) {
            if (prefix != "") {
                play("$prefix/harness")
                useWalk("$prefix/walk")
            }
            walkRoute(route)
            walkTo(HOME_NODE)
            // Harnessed plans restore the plain walk after unharnessing, so later plans do not
            // keep the prefixed gait.
            if (prefix != "") {
                play("$prefix/unharness")
                useWalk()
            }
            rest("eat")
        }
    }

    override fun runTest() {
        runPlan("horse_test", HOME_NODE) {
            play("neigh")
            walkTo(26)
            play("rear")
            useRun()
            walkTo(HOME_NODE)
            useWalk()
            rest("eat")
        }
    }

    companion object {
        const val HOME_NODE = 27
        val ROUTES = mapOf(
            0 to listOf(26, 28, 26),
            1 to listOf(33, 7, 6),
            2 to listOf(26, 4, 3, 2, 34, 9),
            3 to listOf(33, 7, 36, 18, 19),
            4 to listOf(26, 4, 3, 2, 34, 9, 10),
            5 to listOf(33, 7, 6, 4, 3),
            6 to listOf(28, 3, 4)
        )
    }
}
