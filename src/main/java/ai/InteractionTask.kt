package ai

import scripts.CompanionScript
import village.life.ScriptBase

/**
 * Keeps an interaction with another actor's script going while the scene runs: the partner
 * holds its part (the grandma her pose) until the partner is done or the task is stopped,
 * which releases it.
 */
class InteractionTask(scene: ScriptBase, val partner: ScriptBase, val mode: AiTask.Mode) : AiTask(scene) {
    override fun onStart() {
        (partner as? CompanionScript)?.hold(this)
    }

    override fun onTick() {
        val companion = partner as? CompanionScript
        if (partner.isFinished || (companion != null && !companion.isPosing())) {
            finish()
        }
    }

    override fun onStop() {
        (partner as? CompanionScript)?.endPose()
    }
}
