package ai

import scripts.CompanionScript
import village.life.ScriptBase

/**
 * Drives two scripts together: the partner comes to the scene's actor and plays its part of the
 * pair game; with [side] BOTH the scene's actor plays along. The task ends when the partner is
 * back home and idle; stopping it sends the partner home.
 */
class PairTask(scene: ScriptBase, val partner: ScriptBase, val side: AiTask.Side) : AiTask(scene) {
    var rounds = 4

    override fun onStart() {
        val companion = partner as? CompanionScript
        if (companion == null) {
            finish()
            return
        }
        companion.joinPair(scene, rounds)
        if (side == AiTask.Side.BOTH) {
            scene.playAnimation(1, "patty_cake/default", true)
        }
    }

    override fun onTick() {
        val companion = partner as? CompanionScript ?: return
        if (partner.isFinished || companion.isAvailable()) {
            finish()
        }
    }

    override fun doFinish() {
        if (side == AiTask.Side.BOTH) {
            scene.stopAnimation(1, 0.25f)
        }
    }

    override fun onStop() {
        (partner as? CompanionScript)?.leavePair()
    }
}
