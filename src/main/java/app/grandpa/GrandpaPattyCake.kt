/*
 * Runs a patty-cake scene near path node 0 that is shared with the main actor. While the main
 * actor's script is an available CompanionScript, the first build queues a callback that gives
 * this scene a PairTask for both sides. A later build then queues the leave sequence. Without such
 * a script, each build plays "mini_scene/scratch_head" once. handedOver links those builds and is
 * exposed through isHandedOver.
 */
package app.grandpa

import skeleton.Actor
import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.IdleBehavior
import behavior.WaitBehavior
import math.Vector2
import rs.core.log
import scripts.CompanionScript
import ai.AiTask
import ai.PairTask
import app.DebugFlags
import village.life.ActorStates

class GrandpaPattyCake(actor: Actor, flags: Int) : PlaySceneBase("grandpa_patty_cake", actor, flags) {
    private var spotNode = 0
    private val spotOffset = Vector2(0f, 50f)
    private val step = 2
    /**
     * Becomes true only when the queued callback runs, not when it is queued.
     */
    private var handedOver = false

    /**
     * Only writes a log line.
     */
    override fun doFinish() {
        log("GrandpaPattyCake.doFinish()")
    }

    override fun onBuild() {
        val script = villageView.mainActor.script
        if (script is CompanionScript && script.isAvailable()) {
            // hand the shared task over once, then leave on the next build
            if (!handedOver) {
                addCallbackCmd {
                    setAiTask(PairTask(this, script, AiTask.Side.BOTH))
                    handedOver = true
                }
            } else {
                // Changes to state 9 and then to state 2 before waiting, leaving and finishing.
                addCmd(ChangeStateBehavior(9))
                addCmd(ChangeStateBehavior(2))
                addCmd(WaitBehavior())
                addCmd(ActorStates.LeaveBehavior())
                addCmd(FinishBehavior())
            }

            return
        }

        playOnce("mini_scene/scratch_head")
    }

    override fun doStart() {
        // Keeps the actor in the world when the scene ends.
        disappearOnEnd = false

        if (hasFlag(1)) {
            spawnActor()

            direction = 2

            // Spawned directly at spotNode (node 0) shifted by spotOffset, that is 50 units along
            // the second axis.
            spineActor.setWorldPositionXZ(pathMap.getNode(spotNode).position.add(spotOffset))
        } else {
            turnTo(2)
            addCmd(ChangeStateBehavior(9))
            // Walks to 25 units left of spotOffset's x at spotNode, facing direction 2 on arrival,
            // strictly.
            val b = ChangeStateBehavior(spotNode, Vector2(this.spotOffset.toArray()[0] - 25f, this.spotOffset.toArray()[1]), true)
            b.setEndDirection(2)
            b.setStrict(true)
            addCmd(b)
            addCmd(IdleBehavior())
        }
    }

    /**
     * Ties the scene's speed factor to DebugFlags.timeScale() instead of the base value.
     */
    override val speedFactor: Float
        get() = DebugFlags.timeScale()

    fun isHandedOver(): Boolean = handedOver
}
