/*
 * Plays one named animation as a grandpa scene, and for sleigh/idle also places him at a random
 * forward spot and lengthens some head animations.
 */
package app.grandpa

import village.life.ActorStates

import behavior.PlayAnimationBehavior

import moods.MoodAnims
import app.random.Randoms as RandomValues
import skeleton.Actor

class GrandpaAnimationScene(actor: Actor, private val animation: String, flags: Int) : PlaySceneBase("grandpa_single_animation", actor, flags) {
    private val animNames = arrayOf("sleigh/idle")

    override fun onBuild() {
    }

    override fun getHeadAnimDuration(headAnim: String): Float {
        return if (animation == animNames[0]) {
            // With sleigh/idle, the second mood head animation and head last a random 7 to 14;
            // every other head animation lasts 1.
            if (headAnim == MoodAnims.names[1] || headAnim == "head") RandomValues.inRange(7f, 14f) else 1f
        } else super.getHeadAnimDuration(headAnim)
    }

    override fun buildScript() {
        if (animation == animNames[0]) {
            addCmd(PlayAnimationBehavior(animation, false, true))
            // place him somewhere random
            place(
                ActorStates.Placement.RANDOM_FORWARD
            )
        } else {
            addCmd(PlayAnimationBehavior(animation, false, true))
        }
        // Runs after the play command is queued: the actor is spawned and the sprite hidden before
        // the base script runs.
        spawnActor()
        sprite.setVisible(false)
        super.buildScript()
    }
}
