package behavior

import app.grandpa.PlaySceneBase
import math.Vector2
import village.life.ScriptBase
import kotlin.math.sqrt

/**
 * Walks (or runs, after startRun) to a path node, with an offset in MOVE_OFFSET mode, at the
 * ground speed of the clip that plays. Turning around plays the scene's turn clip first.
 */
open class MoveBehavior(val node: Int, val mode: Mode = Mode.MOVE) : Behavior() {
    enum class Mode { MOVE, MOVE_OFFSET }

    private var offset = Vector2(0f)
    private var endDirection = 0
    private var strict = false

    fun setOffset(value: Vector2) {
        offset = value
    }

    fun setEndDirection(value: Int) {
        endDirection = value
    }

    fun setStrict(value: Boolean) {
        strict = value
    }

    override fun getType() = MoveBehavior::class

    override fun getName(): String = "move($node)"

    fun getTargetPosition(script: ScriptBase): Vector2 {
        // An unknown node throws IllegalArgumentException from the path map.
        val p = script.pathMap.getNode(node).getPosition()
        return if (mode == Mode.MOVE_OFFSET) {
            // Always a new vector, so callers may change it without moving the node.
            Vector2(p.data[0] + offset.data[0], p.data[1] + offset.data[1])
        } else Vector2(p.data[0], p.data[1])
    }

    /**
     * The scene's clip for walking straight on (its turn clip for no turn); a scene without one of
     * its own walks with "<walk or run>/default".
     */
    private val walkClip: String
        get() = script.getTurnAnimName(0f, true).takeUnless { it.startsWith("${script.movementAnimBase}/") }
            ?: "${script.movementAnimBase}/default"

    override fun start() {
        // Loops, so the walk clip keeps playing for the whole distance.
        script.playAnimation(0, walkClip, true)
    }

    override fun update(dt: Float) {
        val target = getTargetPosition(script)
        val actor = script.actor
        val dx = target.data[0] - actor.getWorldX()
        val dz = target.data[1] - actor.getWorldZ()
        val distance = sqrt(dx * dx + dz * dz)
        val clipSpeed = script.getCurrentAnimSpeed()
        // The clip's ground speed wins; moveSpeed is used only when the clip reports 0 or less.
        // E.g. 60 units/s, factor 1, dt 0.5 gives a 30-unit step.
        val step = (if (clipSpeed > 0f) clipSpeed else script.moveSpeed) * script.speedFactor * dt
        // Snaps onto the target when this step would reach or pass it, or when within 1 unit. E.g.
        // distance 20 with step 30 lands exactly and never overshoots.
        if (distance <= step || distance < 1f) {
            actor.setWorldX(target.data[0])
            actor.setWorldZ(target.data[1])
            // 0 keeps whatever facing the walk left.
            if (endDirection != 0) {
                script.direction = endDirection
            }
            // Only the ground components are cleared; data[1] is left as it is.
            script.velocity.data[0] = 0f
            script.velocity.data[2] = 0f
            complete()
            return
        }
        // Direction 2 for dx >= 0, so a purely vertical move counts as facing 2; otherwise 1.
        val facing = if (dx >= 0f) 2 else 1
        // With strict the facing set before the move is kept, even when the target lies behind.
        if (!strict && script.direction != facing) {
            turn(facing)
        }
        actor.setWorldX(actor.getWorldX() + dx / distance * step)
        actor.setWorldZ(actor.getWorldZ() + dz / distance * step)
        // The script's velocity is the walk's ground speed, in world units a second.
        if (dt > 0f) {
            // The step divided by dt gives the speed back. A 30-unit step in 0.5 s along +x gives
            // 60. The dt > 0 guard avoids dividing by zero.
            script.velocity.data[0] = dx / distance * step / dt
            script.velocity.data[2] = dz / distance * step / dt
        }
    }

    private fun turn(facing: Int) {
        script.direction = facing
        // A PlaySceneBase picks a turn clip from the current main-track clip; other scripts use
        // the 180-degree turn.
        val turnClip = (script as? PlaySceneBase)?.getTurnAnims(script.trackAnims[0], true)
            ?: script.getTurnAnimName(180f, true)
        // The walk clip is put back only when the turn clip actually started.
        if (script.playAnimation(0, turnClip, false) != null) {
            script.playAnimation(0, walkClip, true, true)
        }
    }
}
