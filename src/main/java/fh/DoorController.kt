package fh

import landscape.LandscapeStage
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays the house door's clips on track 0 of its spine.
 */
class DoorController(private val door: SpineObject, private val stage: LandscapeStage) {
    var isDetached = false
        private set

    private val state
        get() = door.getState()

    /**
     * Plays the clip now, once.
     */
    fun play(name: String, speed: Float): SpineTrackEntry? {
        // After detach every call does nothing and returns null.
        if (isDetached) return null
        val e = state.setAnimation(0, name, false)
        e.setTimeScale(speed)
        return e
    }

    fun openDoor(name: String, speed: Float): SpineTrackEntry? = play(name, speed)

    /**
     * Plays the clip after the one that plays now.
     */
    fun queue(name: String, speed: Float, loop: Boolean): SpineTrackEntry? {
        if (isDetached) return null
        // In Spine a delay of 0 starts the queued clip when the current clip's duration ends.
        val e = state.addAnimation(0, name, loop, 0f)
        e.setTimeScale(speed)
        return e
    }

    /**
     * Plays the clip; when a clip that does not loop still plays, it follows that clip.
     */
    fun playAnimation(name: String, speed: Float, loop: Boolean): SpineTrackEntry? {
        if (isDetached) return null
        val cur = state.getCurrent(0)
        // A looping or finished clip is replaced at once; a one-shot still playing gets the new
        // clip queued behind it.
        if (cur != null && !cur.isNull() && !cur.getLoop() && !cur.isComplete()) {
            return queue(name, speed, loop)
        }
        val e = state.setAnimation(0, name, loop)
        e.setTimeScale(speed)
        return e
    }

    fun detach() {
        if (isDetached) return
        isDetached = true
        // Mix 0 clears track 0 at once; the flag set above blocks every later call.
        state.setEmptyAnimation(0, 0f)
    }
}
