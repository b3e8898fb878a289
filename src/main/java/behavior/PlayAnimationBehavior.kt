package behavior

import rs.lib.mp.spine.SpineTrackEntry
import skeleton.AnimationRequest

/**
 * Plays a clip on the main track; a looping clip ends the command at once, another one when the
 * clip has played.
 */
open class PlayAnimationBehavior(
    protected val clip: String,
    private val loop: Boolean = false,
    private val queue: Boolean = false
) : Behavior() {
    /**
     * NaN until setMixDuration; it is passed on unchanged in the request.
     */
    private var mixDuration = Float.NaN
    private var entry: SpineTrackEntry? = null

    fun setMixDuration(value: Float) {
        mixDuration = value
    }

    /**
     * The name a subclass gives itself, else "play(clip)".
     */
    override fun getName(): String = actionName.ifEmpty { stateId.ifEmpty { getTitle().ifEmpty { "play($clip)" } } }

    override fun onEnter() {
        entry = script.setTrackAnimation(0, AnimationRequest(clip, loop, queue, false, 0f, mixDuration))
        // A looping clip never completes, so the command ends at once and leaves the clip playing.
        if (loop) complete()
    }

    override fun update(dt: Float) {
        // A subclass that starts its clip itself is followed on the main track.
        val e = entry ?: return updateTrack(0, dt)
        // A one-shot clip ends the command once its track entry reports complete.
        if (e.isComplete()) complete()
    }
}
