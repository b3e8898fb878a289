package ai

import scripts.CompanionScript
import village.life.ScriptBase

/**
 * Drives two scripts together: the partner comes to the scene's actor and plays its part of the
 * pair game; with [side] BOTH the scene's actor claps along from the partner's first clip of the
 * game to its last. The task ends when the partner has left the pair (back home, or called away);
 * stopping it sends the partner home.
 */
class PairTask(scene: ScriptBase, val partner: ScriptBase, val side: AiTask.Side) : AiTask(scene) {
    var rounds = 4
    private var clapping = false

    override fun onStart() {
        val companion = partner as? CompanionScript
        // Without a companion there is no pair game, so the task ends at once and joinPair is
        // never called.
        if (companion == null) {
            finish()
            return
        }
        companion.joinPair(scene, rounds)
    }

    override fun onTick() {
        val companion = partner as? CompanionScript ?: return
        val clip = partner.trackAnims[0]
        // The flag lets clapping start once, on the partner's first "patty_cake/start" frame,
        // instead of restarting track 1 every frame.
        if (side == AiTask.Side.BOTH && !clapping && clip == "patty_cake/start") {
            clapping = true
            scene.playAnimation(1, "patty_cake/default", true)
        } else if (clip == "patty_cake/end") {
            stopClapping()
        }
        // Leaving the pair activity, not only finishing the script, ends the task.
        if (partner.isFinished || companion.activity != CompanionScript.ACTIVITY_PAIR) {
            finish()
        }
    }

    private fun stopClapping() {
        if (!clapping) return
        clapping = false
        scene.stopAnimation(1, 0.25f)
    }

    /**
     * Ending on its own only stops the clapping. leavePair runs only through cancel, in onStop.
     */
    override fun doFinish() {
        stopClapping()
    }

    override fun onStop() {
        stopClapping()
        (partner as? CompanionScript)?.leavePair()
    }
}
