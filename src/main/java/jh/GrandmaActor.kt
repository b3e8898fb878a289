/*
 * Gives the grandma a CompanionScript as her rest script and forwards her activity, milking,
 * portrait posing and test calls to it. The companion getter reuses the current script while it is
 * an unfinished CompanionScript; otherwise it calls rest() and casts the result, so each call
 * reaches a live companion.
 */
package jh

import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import scripts.CompanionScript
import village.life.VillageActor

/**
 * The grandma, the village's main actor. Her [CompanionScript] stays on her.
 */
class GrandmaActor(landscapeView: LandscapeView) : VillageActor(landscapeView, "grandma") {
    val companion: CompanionScript
        get() {
            val s = script as? CompanionScript
            if (s != null && !s.isFinished) return s
            return rest() as CompanionScript
        }

    override fun createRestScript(): ActorScript = CompanionScript(this)

    fun startActivity() {
        companion.startActivity()
    }

    fun milkCow(rounds: Int) {
        companion.milkCow(rounds)
    }

    fun posePortrait(rounds: Int, onReady: () -> Unit) {
        companion.posePortrait(rounds, onReady)
    }

    override fun runTest() {
        companion.runTest()
    }
}
