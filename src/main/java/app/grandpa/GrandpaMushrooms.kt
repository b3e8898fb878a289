/*
 * Runs a mushroom-picking scene around path node 36. The actor enters the scene or spawns at the
 * node and carries a basket attachment. Each build then queues up to one picking animation plus
 * either a turn or a short walk relative to the node. Rain or an elapsedTime above 120 switches
 * builds to leaving. The rained flag is set by the "rain" subscription made in doStart and is read
 * by onBuild.
 */
package app.grandpa

import skeleton.Actor
import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.PlayAnimationBehavior
import behavior.SpeakBehavior
import behavior.WaitBehavior
import character.CharacterHandle
import rs.core.event.EventListener
import event.EventController.GameEvent
import math.Vector2
import app.random.WeightedPicker
import app.util.IntCounter
import village.life.ActorStates

class GrandpaMushrooms(actor: Actor, private val mood: CharacterHandle, flags: Int = 0) : PlaySceneBase("grandpa_mushrooms", actor, flags), EventListener<Any> {
    private val anims = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
    /**
     * Set from node 36 in doStart; onBuild compares its x with the actor's anchored x.
     */
    private var spotPos = Vector2(0f, 0f)
    private val animSpeed: Float = 1 / speedFactor
    private val pathIndex = 36
    private var rained = false

    override fun onStart() {
        super.onStart()

        loadAttachment("basket", "animation", 1f)
    }

    override fun doFinish() {
        super.doFinish()

        removeAttachment("basket")

        scriptRunner.unsubscribe(this)
    }

    override fun onBuild() {

        // setWalkScale(1f) restores the normal walk after the 0.6 used while picking; it takes
        // effect when queued, not when the leave runs.
        if (rained || this.elapsedTime > 120) {
            addCmd(ChangeStateBehavior(2))
            addCmd(WaitBehavior())
            addCmd(ActorStates.LeaveBehavior())
            addCmd(FinishBehavior())
            setWalkScale(1f)
        } else {

            // Three equal weights for 0, 1 and 2; 0 matches no branch, so that build queues only a
            // turn or a walk.
            val index = WeightedPicker(arrayOf(1f to 0, 1f to 1, 1f to 2)).pick()

            when (index) {
                1 -> addCmd(PlayAnimationBehavior(this.anims[0]))
                2 -> addCmd(PlayAnimationBehavior(this.anims[1]))
            }

            // d is the node's x minus the actor's: with the node at 1000 and the actor at 400, d
            // is 600.
            val d = spotPos.toArray()[0] - anchoredWorldPos.toArray()[0];
            val facingLeft = this.actor.direction == 1;
            // Facing direction 1 (left), a node more than 700 to the right counts as out of range;
            // facing direction 2 (right), a node any distance to the left does. The actor then
            // turns instead of moving, so he picks within 700 left of the node.
            if (facingLeft && d > 700 || !facingLeft && d < 0) {
                // too far from the spot in the facing direction: turn around
                addCmd(ActorStates.TurnBehavior(IntCounter.opposite(this.actor.direction)))
            } else {
                // -d cancels the node-to-actor distance, so the target lies offsetX from the
                // actor: in that example, facing 1 gives -600 - 50 = -650 from the node, which is
                // x 350, 50 units past the actor.
                val offsetX = if (facingLeft) -50 else 50;
                val b = MoveBehavior(pathIndex, MoveBehavior.Mode.MOVE_OFFSET)
                b.setOffset(Vector2(-d + offsetX, 0f))
                addCmd(b)
                setWalkScale(0.6f);
            }
        }
    }

    override fun doStart() {
        // Must run before onBuild, which reads spotPos.
        this.spotPos = this.pathMap.getNode(pathIndex).position

        if (hasFlag(1)) {
            spawnAtWorld(this.spotPos)
        } else {
            enterScene()
            // A reset is queued only when mood is active and no reset has been done yet.
            if (this.mood.isActive() && !isResetDone()) {
                addCmd(PlaySceneBase.ResetBehavior())
            }

            addCmd(ChangeStateBehavior(pathIndex))

        }

        // The basket is placed 45 units down the second axis.
        setBusy(true)

        addAttachment(1, 1, "basket", null, 0f, 1f, Vector2(0f, -45f))

        super.doStart()

        scriptRunner.subscribe("rain", this)
    }

    override fun onEvent(event: Any) {
        onRainEvent(event as GameEvent)
    }

    /**
     * Unlike the coffee scene, commands already queued are kept, so leaving starts only at the
     * next build after they drain.
     */
    fun onRainEvent(e: GameEvent) {
        if (e.type == "rain") {
            rained = true

            addCmd(SpeakBehavior("run"))
        }
    }

    override fun getAnimSpeed(trackIndex: Int, animName: String) = if (animName in this.anims) this.animSpeed else super.getAnimSpeed(trackIndex, animName)

    /**
     * Both picking animations use "rotation/0" when currentTimeUp is true and no turn otherwise.
     */
    override fun getTurnAnims(animName: String, currentTimeUp: Boolean): String? {
        return if (animName == this.anims[0] || animName == this.anims[1]) {
            if (currentTimeUp) "rotation/0" else null
        } else {
            super.getTurnAnims(animName, currentTimeUp)
        }
    }
}
