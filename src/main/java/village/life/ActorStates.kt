package village.life

import app.grandpa.PlaySceneBase
import behavior.Behavior

/**
 * The short states of a village actor: coming out of the house, going in, sitting, standing,
 * turning and looking.
 */
object ActorStates {
    enum class Placement { RANDOM_FORWARD }

    enum class LookMode { RANDOM, TARGET }

    /**
     * Comes out of the house door at node 2 with the scene's leaving clips.
     */
    open class ComeOut : Behavior() {
        override fun start() {
            // The actor is spawned once per scene; coming out again only shows him.
            val scene = script as? PlaySceneBase
            // The actor is spawned only on the first come-out of a scene; later ones only show
            // him.
            if (scene?.hasComeOut == true) script.actor.setVisible(true) else script.spawnActor()
            scene?.hasComeOut = true
            script.setPositionToNode(VillageActor.HOUSE_NODE)
            val clips = (script as? PlaySceneBase)?.getExitAction(true)
            // With no clips, or a clip that does not start, this completes at once and leaves him
            // visible at node 2.
            if (clips == null || script.playAnimation(0, clips.first, false) == null) {
                complete()
                return
            }
            // The door clip plays alongside the actor's clip.
            script.getVillageView().doorController.play(clips.second, 1f)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    /**
     * Goes into the house with the scene's coming-home clips, then is hidden.
     */
    open class Idle : Behavior() {
        override fun start() {
            val scene = script as? PlaySceneBase
            val clips = scene?.getEntryAction(scene.flagsValue)
            // With no entry clip, or one that does not start, he is hidden at once.
            if (clips == null || script.playAnimation(0, clips.first, false) == null) {
                goIn()
                return
            }
            script.getVillageView().doorController.play(clips.second, 1f)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt) { goIn() }
        }

        private fun goIn() {
            script.actor.setVisible(false)
            complete()
        }
    }

    /**
     * Goes into the house, unless the scene keeps its actor visible after it ends
     * (disappearOnEnd false): he then stays standing where he is.
     */
    class LeaveBehavior : Idle() {
        override fun start() {
            // With disappearOnEnd false, he loops idle, stays visible and completes at once.
            if (script.disappearOnEnd) return super.start()
            script.playAnimation(0, "idle", true)
            complete()
        }
    }

    /**
     * Plays one clip on the main track and waits for its end.
     */
    open class ClipState(private val clip: String) : Behavior() {
        override fun start() {
            // A clip that does not start completes the state at once instead of waiting.
            if (script.playAnimation(0, clip, false) == null) complete()
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    class Sit : ClipState("sit_down")

    class Stand : ClipState("stand_up")

    /**
     * Turns to face the given direction (1 left, 2 right), with a turn clip when it changes.
     */
    open class TurnBehavior(private val facing: Int) : Behavior() {
        override fun start() {
            // Already facing that way: no turn clip plays.
            if (script.direction == facing) {
                complete()
                return
            }
            script.direction = facing
            // The scene's turn clip for the clip that plays, else the plain turn.
            val turnClip = (script as? PlaySceneBase)?.getTurnAnims(script.trackAnims[0], true)
                ?: script.getTurnAnimName(180f, true)
            if (script.playAnimation(0, turnClip, false) == null) complete()
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    class FaceBehavior(facing: Int) : TurnBehavior(facing)

    class Look(facing: Int) : TurnBehavior(facing)

    /**
     * Turns toward a path node.
     */
    class TargetBehavior(private val node: Int) : Behavior() {
        override fun start() {
            val p = script.pathMap.getNode(node).getPosition()
            // A node straight ahead or behind, at equal x, counts as right (2).
            script.direction = if (p.data[0] >= script.actor.getWorldX()) 2 else 1
            complete()
        }
    }

    /**
     * Waits the given number of seconds.
     */
    class Wait(private val seconds: Int) : Behavior() {
        private var elapsed = 0f

        override fun update(dt: Float) {
            elapsed += dt
            // With 0 seconds, this completes on the first update.
            if (elapsed >= seconds) complete()
        }
    }
}
