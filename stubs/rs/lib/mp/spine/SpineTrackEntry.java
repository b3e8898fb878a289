// Stand-in for the engine: one entry of a skeleton animation track (a non-null wrapper; isNull() marks "no such animation").
package rs.lib.mp.spine;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    /** Listener event types, as in the spine runtime; 5 (custom event) never happens on placeholder art. */
    public static final int START = 0, INTERRUPT = 1, END = 2, DISPOSE = 3, COMPLETE = 4, EVENT = 5;

    final SpineAnimationState state;
    final int trackIndex;
    final String animationName;
    final float animationEnd;
    boolean loop;
    float delay;
    float trackTime;
    float trackLast = -1f;
    float nextTrackLast = -1f;
    float animationLast = -1f;
    float nextAnimationLast = -1f;
    float trackEnd = Float.MAX_VALUE;
    float timeScale = 1f;
    float alpha = 1f;
    float mixDuration;
    float mixTime;
    boolean reverse;
    boolean ended;
    SpineTrackEntry next;
    SpineTrackEntry mixingFrom;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;
    private Function0<Unit> onComplete;

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, float duration, boolean loop) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.animationEnd = duration;
        this.loop = loop;
    }

    /** The wrapper of a missing entry. */
    static SpineTrackEntry nullEntry(SpineAnimationState state, int trackIndex) {
        return new SpineTrackEntry(state, trackIndex, null, 0f, false);
    }

    public boolean isNull() {
        return animationName == null;
    }

    public String getAnimationName() {
        return animationName;
    }

    public boolean getLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /** Seconds of animation time played (already scaled by the time scale). */
    public float getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(float trackTime) {
        this.trackTime = trackTime;
    }

    /** Duration of one pass of the animation: 1 s on placeholder art, 0 for the empty animation. */
    public float getTrackDuration() {
        return animationEnd;
    }

    /** Time left to the end of the animation (to the end of the current loop when looping). */
    public float getTrackRemainingTime() {
        if (animationEnd <= 0f) return 0f;
        if (loop) return animationEnd - trackTime % animationEnd;
        return Math.max(0f, animationEnd - trackTime);
    }

    /** True once the animation has played to its end at least once. */
    public boolean isComplete() {
        return !isNull() && trackTime >= animationEnd;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getMixDuration() {
        return mixDuration;
    }

    public void setMixDuration(float mixDuration) {
        this.mixDuration = mixDuration;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() {
        return listener;
    }

    /** Called with (state, event type, entry, event name); see the type constants. */
    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    /** Runs the block once, at the next completion of this entry (at once if it already completed and does not loop). */
    public void runOnComplete(Function0<Unit> block) {
        if (isNull()) return;
        if (!loop && isComplete()) {
            block.invoke();
            return;
        }
        Function0<Unit> prev = onComplete;
        onComplete = prev == null ? block : () -> {
            prev.invoke();
            return block.invoke();
        };
    }

    void fire(int type) {
        if (type == END) ended = true;
        if (listener != null) listener.invoke(state, type, this, "");
        if (type == COMPLETE && onComplete != null) {
            Function0<Unit> block = onComplete;
            onComplete = null;
            block.invoke();
        }
    }

    @Override
    public String toString() {
        return isNull() ? "SpineTrackEntry(null)" : "SpineTrackEntry(" + trackIndex + ", " + animationName + ", t=" + trackTime + ")";
    }
}
