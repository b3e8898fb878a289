/*
 * Runs grandpa building a snowman. Grandpa walks to path point 8 with an offset, waits for the
 * separately loaded snowman skeleton, then plays three part clips on both grandpa and the snowman
 * before going idle. The snowman is loaded in onStart and named "snowman_spn". doStart looks up
 * that name in the container, and if one exists and flag 2 is unset, it keeps the existing one,
 * disposes the new one and stops. When the part_3 step's update callback runs, the snowman is kept
 * past disposal, its head-turn loop starts and a build timestamp is stored. The blink and
 * head-turn loops queue their next clip each time one completes.
 */
package app.grandpa

import skeleton.Actor
import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.WaitBehavior
import behavior.Behavior
import behavior.EndBehavior
import village.life.ActorStates
import app.util.IntCounter
import util.NameHash
import app.random.Randoms
import character.CharacterHandle
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import math.Vector2
import kotlin.random.Random

class GrandpaSnowman(actor: Actor, private val mood: CharacterHandle, flags: Int) : PlaySceneBase("grandpa_snowman", actor, flags) {
    /**
     * When true, onDispose leaves the snowman alive. It is set when an existing snowman is reused
     * or when part_3 has run.
     */
    private var keepActor = false
    private var snowman: Actor? = null
    /**
     * Playback speed for names containing "snowman"; a speedFactor of 0.5 gives 2.
     */
    private val scaleValue = 1.0f / speedFactor

    companion object {
        private fun applyBuildTimestamp(scene: GrandpaSnowman) {
            scene.villageLandscape.stateStore.setGmtTimestamp("snowman_build_timestamp")
        }

        /**
         * Only part_3 has effects here; part_1 and part_2 pass through. checkNotNull throws if the
         * snowman has no spine object.
         */
        private fun applyPart(action: PartAnimAction, scene: GrandpaSnowman) {
            if (action.animId == "part_3") {
                playHeadTurn(checkNotNull(scene.snowmanSpine()))
                scene.setDirection(2)
                scene.keepActor = true
                scene.villageView.toImageSpace3d(scene.snowmanSpine())
                applyBuildTimestamp(scene)
            }
        }

        private fun onSnowmanReady(snowmanActor: Actor) {
            playBlink(snowmanActor.spineObject)
        }

        /**
         * Queues a blink on track 1 after a random 1.5 to 8 second delay, and each completion
         * queues the next, so blinking never ends.
         */
        fun playBlink(obj: SpineObject) {
            obj.state.addAnimation(1, "eye/blink", false, Randoms.randomFloat(1.5f, 8.0f)).runOnComplete {
                playBlink(obj)
            }
        }

        /**
         * Head clips go on track 2. There is a one-in-three chance of "bucket" after a 10 to 40
         * second delay. Otherwise the head alternates direction: after head/to_right it plays
         * to_left with a short 1 to 6 second delay, and from anything else it plays to_right after
         * the long delay.
         */
        fun playHeadTurn(obj: SpineObject) {
            val interval = Randoms.randomFloat(10.0f, 40.0f)
            val entry: SpineTrackEntry
            if (Random.nextInt(3) == 0) {
                entry = obj.state.addAnimation(2, "bucket", false, interval)
            } else {
                val current = obj.state.getCurrent(2)
                val animationName = current?.animationName
                val anim = if (animationName == "head/to_right") "head/to_left" else "head/to_right"
                var duration = interval
                if (animationName == "head/to_right") {
                    duration = Randoms.randomFloat(1.0f, 6.0f)
                }
                entry = obj.state.addAnimation(2, anim, false, duration)
            }
            entry.runOnComplete {
                playHeadTurn(obj)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The snowman is loaded only once; the ready callback starts its blink loop.
        if (snowman == null) {
            snowman = loadSkeleton("snowman", "idle", 1.0f) { snowmanActor ->
                onSnowmanReady(snowmanActor)
            }
            // This name is what doStart hashes to find an existing snowman in the container.
            snowman?.name = "snowman_spn"
        }
    }

    override fun onDispose() {
        super.onDispose()
        if (!keepActor) {
            snowman?.dispose()
        }
    }

    /**
     * Only a finish command; the real command queue is built in doStart.
     */
    override fun buildScript() {
        addCmd(FinishBehavior())
    }

    override fun doStart() {
        val container = getContainer()
        val snowmanHash = NameHash.hashOf("snowman_spn")
        // Holds the freshly loaded snowman before the container lookup overwrites the field.
        val loaded = snowman
        // A snowman may already stand in the container from an earlier run
        snowman = container.children.firstOrNull { it.nameHash == snowmanHash } as? Actor
        if (snowman != null) {
            // Without flag 2, an existing snowman wins. The new one is disposed, the field now
            // points at the existing one, and keepActor stops onDispose from removing it.
            if (!hasFlag(2)) {
                loaded?.dispose()
                keepActor = true
                stop()
                return
            }
            // With flag 2, the existing snowman is removed and replaced by the one just loaded.
            snowman?.dispose()
        }
        snowman = loaded
        val offset = Vector2(100.0f, -81.0f)
        // Flag 1 places grandpa at point 8 plus the offset facing direction 2. Otherwise it queues
        // an optional reset when the mood is happy and no reset is done, a move to point 8 with
        // the offset, and a wait state.
        if (hasFlag(1)) {
            spawnWithOffset(8, offset)
            setDirection(2)
        } else {
            resetCmds()
            if (mood.isHappy() && !isResetDone()) {
                addCmd(PlaySceneBase.ResetBehavior())
            }
            val move = MoveBehavior(8, MoveBehavior.Mode.MOVE_OFFSET)
            move.setOffset(offset)
            addCmd(move)
            addCmd(ActorStates.Wait(2))
        }
        // Both branches then queue the same build sequence, starting with waiting for the snowman
        // skeleton.
        addCmd(WaitAttachmentsAction())
        addCmd(PartAnimAction("part_1"))
        addCmd(PartAnimAction("part_2"))
        addCmd(PartAnimAction("part_3"))
        addCmd(ChangeStateBehavior(2))
        addCmd(WaitBehavior())
        addCmd(ActorStates.Idle())
        addCmd(FinishBehavior())
        spineObject.setUseCulling(false)
    }

    override fun getAnimSpeed(i: Int, name: String): Float {
        return when {
            name.contains("snowman") -> scaleValue
            else -> super.getAnimSpeed(i, name)
        }
    }

    /**
     * Polls every update and ends the step with an EndBehavior only once the snowman's spine
     * object exists and is loaded; while the snowman is null it keeps waiting.
     */
    internal inner class WaitAttachmentsAction : Behavior() {
        private val label = "waitAttachments"
        
        override fun getName(): String {
            return label
        }
        
        override fun update(dt: Float) {
            val obj = snowmanSpine()
            if (obj != null && obj.isLoaded()) {
                this@GrandpaSnowman.setCmd(EndBehavior())
            }
        }
    }

    internal inner class PartAnimAction(val animId: String) : Behavior() {
        private val label: String = "action(${animId})"

        override fun getName(): String {
            return label
        }

        /**
         * Places the snowman at point 8 plus (90,-80) with grandpa's scale and the opposite
         * direction. For example, point 8 at (200,300) puts it at worldX 290, worldZ 220.
         */
        override fun start() {
            val track = 0
            scene().velocity.set(0.0f, 0.0f, 0.0f)
            // Grandpa plays "snowman/part_N" on track 0 while the snowman plays "part_N" on its
            // own track 0, so both clips start together.
            scene().startAnimation(track, "snowman/${animId}", false)
            scene().snowman?.setVisible(true)
            scene().snowmanSpine()?.setUseCulling(false)
            val pos = scene().pathMap[8].position()
            scene().snowman?.scale = scene().actor.scale
            scene().snowman?.worldX = pos.x + 90.0f
            scene().snowman?.worldZ = pos.y + -80.0f
            scene().snowman?.direction = IntCounter.flip(scene().actor.direction)
            scene().snowmanSpine()?.setAnimation(track, animId, false)
        }

        fun scene(): GrandpaSnowman {
            return this@GrandpaSnowman
        }
        
        override fun update(dt: Float) {
            // Each frame's completion callback passes this step to applyPart, which acts only for
            // part_3.
            updateAnimation(0, dt) {
                applyPart(this, scene())
            }
        }
    }

    private fun snowmanSpine(): SpineObject? {
        return snowman?.spineObject
    }
}
