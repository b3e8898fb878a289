/*
 * Drives grandpa through a painting scene with two variants: variant 0 paints a summer tree, and
 * variant 1 paints the monalisa clips. In both, the scene is queued as animation commands. For
 * variant 1, doStart posts an interaction request and subscribes for the response. If flag 2 is
 * unset and interactionResult is still 0 right after the post, it falls back to variant 0 for the
 * rest of the scene. buildScript then queues start, six paint steps with random idle steps, finish
 * and a walk away. The animation overrides cut painting clips without blending and play walk and
 * painting clips at their own speeds.
 */
package app.grandpa

import skeleton.Actor
import ai.AiTask
import ai.InteractionTask
import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.MoveBehavior
import behavior.WaitBehavior
import behavior.Behavior
import village.life.ActorStates
import app.DebugFlags
import util.NameHash
import app.util.IntCounter
import event.EventController.GameEvent
import rs.core.event.EventListener
import rs.core.logDebug
import math.Vector2

class GrandpaArtist(actor: Actor, private var variant: Int, flags: Int = 0) : PlaySceneBase("grandpa_artist", actor, flags), EventListener<GameEvent> {
    /**
     * Set from a player's interaction_response. A value of 1 starts an InteractionTask. A value of
     * 0 right after the request in doStart drops the scene to variant 0 unless flag 2 is set.
     */
    private var interactionResult = 0
    /**
     * True only while the clip after artist/monalisa/start has not yet begun; the next
     * ArtistAction clears it and flips the direction.
     */
    private var interacting = false
    private var scaleValue = 0f

    companion object {
        /**
         * buildScript reads entries 0 through 5 of each of these lists.
         */
        private val summerTreePaintAnims = NameHash.buildNames("artist/summer_tree/paint_", 6, 1)
        private val summerTreeIdleAnims = NameHash.buildNames("artist/summer_tree/idle_", 6, 1)
        val monalisaPaintAnims = NameHash.buildNames("artist/monalisa/paint_", 6, 1)
        val monalisaIdleAnims = NameHash.buildNames("artist/monalisa/idle_", 7, 1)
    }

    init {
        // Inverse of speedFactor, so a speedFactor of 2 gives 0.5. It is the playback speed for
        // non-walk names containing "artist".
        scaleValue = 1.0f / speedFactor
        setScale(1.2f)
        setSpeed(0.1f)
    }

    private fun isWalkAnim(name: String): Boolean {
        // Names matched here move and animate at walkScale instead of the base speeds.
        return name == "artist/walk" || name == "artist/summer_tree/walk2" || name == "artist/diagonal_walk_45"
                || name == "artist/monalisa/diagonal_walk_from_45" || name == "artist/diagonal_walk_from_45"
                || name == "artist/monalisa/walk2"
    }

    /**
     * Only the variant chooses the pair; the index argument is ignored.
     */
    override fun getEntryAction(i: Int): Pair<String, String> {
        return if (variant == 1) Pair("artist/monalisa/home_in", "artist/home_in") else Pair("artist/summer_tree/home_in", "artist/home_in")
    }

    override fun getExitAction(allowed: Boolean): Pair<String, String> {
        // Throws IllegalArgumentException when allowed is false.
        require(allowed)
        return Pair("artist/home_out", "artist/home_out")
    }

    /**
     * Walk clips move at movement.speed times walkScale, so their steps match their playback
     * speed.
     */
    override fun getMoveSpeedForAnim(name: String, defaultSpeed: Float) = if (!isWalkAnim(name) && name != "artist/monalisa/walk2") {
        super.getMoveSpeedForAnim(name, defaultSpeed)
    } else {
        movement.speed * walkScale
    }

    /**
     * Each listed pair, and anything going to or from monalisa finish, cuts with no blend; every
     * other pair uses the base mix.
     */
    override fun getMixDuration(cur: String, next: String) = if (cur == "" && next == "artist/start") {
        0f
    } else if (next == "artist/home_out") {
        0f
    } else if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") {
        0f
    } else if (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2" || cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45") {
        0f
    } else if (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") {
        0f
    } else if (cur == "artist/monalisa/start") {
        0f
    } else if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") {
        0f
    } else {
        super.getMixDuration(cur, next)
    }

    override fun onDispose() {
        super.onDispose()
        eventBus.unsubscribe(this)
    }

    /**
     * Any running AI task, such as an InteractionTask from onEvent, is stopped and cleared first
     * so it does not compete with the script. A script holds 8 to 14 artist clips: start, six
     * paint clips, zero to six idle clips, and finish.
     */
    override fun buildScript() {
        var i: Int
        val task = getAiTask()
        task?.stop()
        setAiTask(null)
        if (variant == 0) {
            addCmd(ArtistAction("artist/start"))
            i = 0
            while (i < 6) {
                // One chance in three of inserting the matching idle clip before each paint clip.
                if (random.nextInt(3) == 0) {
                    addCmd(ArtistAction(summerTreeIdleAnims[i]))
                }
                addCmd(ArtistAction(summerTreePaintAnims[i]))
                i += 1
            }
            addCmd(ArtistAction("artist/summer_tree/finish"))
        } else {
            addCmd(ArtistAction("artist/monalisa/start"))
            i = 0
            while (i < 6) {
                if (random.nextInt(3) == 0) {
                    addCmd(ArtistAction(monalisaIdleAnims[i]))
                }
                addCmd(ArtistAction(monalisaPaintAnims[i]))
                i += 1
            }
            addCmd(ArtistAction("artist/monalisa/finish"))
        }
        // After finishing, the character walks to path point 2, waits and returns to idle.
        addCmd(MoveBehavior(2, MoveBehavior.Mode.MOVE))
        addCmd(WaitBehavior())
        addCmd(ActorStates.Idle())
        addCmd(FinishBehavior())
    }

    override fun getInitialTrack() = 0

    override fun doStart() {
        var offset: Vector2
        var pathIndex = 2
        if (variant == 1) {
            eventBus.subscribe("interaction_response", this)
            eventBus.post(GameEvent("interaction_request", this, requestPayload()))
            // Checked immediately after the post, so only a response that sets interactionResult
            // during the post keeps variant 1; the change to variant is permanent for this scene.
            if (!hasFlag(2) && interactionResult == 0) {
                variant = 0
            }
        }
        if (variant == 1) {
            offset = Vector2(0f, -20.0f)
            pathIndex = 7
        } else {
            // Offset is 40% of the vector from point 2 to point 0. For example, point 0 at (100,0)
            // and point 2 at (0,0) give (40,0).
            val position = pathMap[0].position().minus(this.pathMap[2].position()).copy()
            val factor = 0.4f
            offset = position.times(factor)
        }
        // With flag 1 the character appears at the path point plus offset facing direction 1, and
        // no state changes are queued.
        if (hasFlag(1)) {
            setDirection(1)
            spawnWithOffset(pathIndex, offset.copy())
            return
        }
        resetCmdsWith(1)
        // Variant 1 first changes to state 9, then to state pathIndex with a copy of the offset.
        if (variant == 1) {
            addCmd(ChangeStateBehavior(9))
        }
        addCmd(ChangeStateBehavior(pathIndex, offset.copy(), true))
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        // Pending work is cleared after every tick.
        clearPending()
    }

    /**
     * Only responses whose target actor is the player's actor are used; checkNotNull throws
     * IllegalStateException when the target is null.
     */
    override fun onEvent(evt: GameEvent) {
        if (DebugFlags.enabled && isLogEnabled()) {
            logDebug("===" + actor.name + ".onEvent(" + evt.type + ")")
        }
        if (evt.type == "interaction_response") {
            val sender = checkNotNull(evt.target)
            if (sender.actor == this.villageView.playerActor) {
                interactionResult = evt.value
                // Only 1 hands control to an InteractionTask; other values are just stored.
                if (interactionResult == 1) {
                    setAiTask(InteractionTask(this, sender, AiTask.Mode.NONE))
                }
            }
        }
    }

    /**
     * Only applies while the current clip is "walk". Forward under 20 degrees uses artist/walk for
     * direction 1 and otherwise the variant's walk2; forward at 20 or more uses diagonal_walk_45.
     * Backward under 20 uses artist/walk, and at 20 or more it uses the variant's
     * diagonal_walk_from_45. For example, backward at 30 degrees in variant 1 gives
     * artist/monalisa/diagonal_walk_from_45.
     */
    override fun getTurnAnimName(angle: Float, forward: Boolean): String {
        val s: String
        if (getCurrentAnimName() == "walk") {
            if (forward) {
                if (angle < 20.0f) {
                    if (direction != 1) {
                        if (variant == 1) {
                            s = "artist/monalisa/walk2"
                        } else {
                            s = "artist/summer_tree/walk2"
                        }
                    } else {
                        s = "artist/walk"
                    }
                } else {
                    s = "artist/diagonal_walk_45"
                }
            } else if (!(angle < 20.0f)) {
                if (variant == 1) {
                    s = "artist/monalisa/diagonal_walk_from_45"
                } else {
                    s = "artist/diagonal_walk_from_45"
                }
            } else {
                s = "artist/walk"
            }
        } else {
            s = super.getTurnAnimName(angle, forward)
        }
        return s
    }

    override fun getAnimSpeed(i: Int, name: String): Float {
        return if (isWalkAnim(name)) {
            this.walkScale
        } else {
            // Any other name containing "artist" plays at scaleValue; the walk check runs first so
            // walk names keep walkScale.
            if (name.indexOf("artist") != -1) return this.scaleValue
            super.getAnimSpeed(i, name)
        }
    }

    /**
     * One artist clip played once on track 0; update advances that track.
     */
    internal inner class ArtistAction(val actionId: String) : Behavior() {
        private val label: String = "action(${actionId})"

        override fun getName(): String {
            return label
        }
        
        override fun update(dt: Float) {
            updateAnimation(0, dt)
        }

        override fun start() {
            // Movement stops so the clip plays in place.
            this@GrandpaArtist.velocity.set(0f, 0f, 0f)
            if (interacting) {
                interacting = false
                this@GrandpaArtist.setDirection(IntCounter.flip(this@GrandpaArtist.direction))
            }
            // Set after the flip check so that only the clip following monalisa/start turns the
            // character back.
            interacting = "artist/monalisa/start" == actionId
            this@GrandpaArtist.startAnimation(0, actionId, false)
        }
    }
}
