package ai

import scripts.CompanionScript
import village.life.ScriptBase

/**
 * Keeps an interaction with another actor's script going while the scene runs: the partner
 * holds its part (the grandma her pose) while the scene runs, and lets go when the scene ends
 * or the partner is done. The artist stops the task once he starts painting; his model poses on.
 */
class InteractionTask(scene: ScriptBase, val partner: ScriptBase, val mode: AiTask.Mode) : AiTask(scene) {
    override fun onStart() {
        (partner as? CompanionScript)?.hold(this)
    }

    override fun onTick() {
        val companion = partner as? CompanionScript
        // A companion ends the task when it stops posing. Any other partner ends it only when its
        // script finishes.
        if (partner.isFinished || (companion != null && !companion.isPosing())) {
            finish()
        }
    }

    override fun onStop() {
        // The pose ends only once the scene is over; stopping the task while the scene runs leaves
        // the partner posing.
        if (scene.isFinished) (partner as? CompanionScript)?.endPose()
    }
}
