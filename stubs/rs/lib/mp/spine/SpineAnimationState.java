// Stand-in for the engine: the skeleton animation state (tracks with set/add/empty animations, delays, mixes, loops, completion events).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

/**
 * Works like the spine runtime's AnimationState on placeholder art: every animation name exists
 * and lasts {@link #ANIMATION_DURATION} s, the empty animation lasts 0 s, there are no custom events.
 */
public class SpineAnimationState {
    public static final float ANIMATION_DURATION = 1f;
    public static final String EMPTY = "<empty>";

    private final ArrayList<SpineTrackEntry> tracks = new ArrayList<>();
    private float defaultMix;

    public boolean isNull() {
        return false;
    }

    /** Placeholder art has every animation; only an empty name is missing. */
    public boolean hasAnimation(String name) {
        return name != null && !name.isEmpty();
    }

    public float getDefaultMix() {
        return defaultMix;
    }

    public void setDefaultMix(float defaultMix) {
        this.defaultMix = defaultMix;
    }

    /** The current entry of each track, by track index (null where a track is free). */
    public List<SpineTrackEntry> getTracks() {
        return tracks;
    }

    public SpineTrackEntry getCurrent(int track) {
        return track >= 0 && track < tracks.size() ? tracks.get(track) : null;
    }

    /** Replaces the track's entry (the old one mixes out) and drops the queued ones. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        if (!hasAnimation(name)) return SpineTrackEntry.nullEntry(this, track);
        return setEntry(track, name, ANIMATION_DURATION, loop);
    }

    /**
     * Queues the animation after the track's last entry. A delay above 0 counts from the start of
     * that entry; 0 or below counts from its end (less the mix), like the spine runtime.
     */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        if (!hasAnimation(name)) return SpineTrackEntry.nullEntry(this, track);
        return addEntry(track, name, ANIMATION_DURATION, loop, delay);
    }

    public SpineTrackEntry setEmptyAnimation(int track, float mixDuration) {
        SpineTrackEntry e = setEntry(track, EMPTY, 0f, false);
        e.mixDuration = mixDuration;
        e.trackEnd = mixDuration;
        return e;
    }

    public void setEmptyAnimations(float mixDuration) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i) != null) setEmptyAnimation(i, mixDuration);
        }
    }

    public void clearTracks() {
        for (int i = 0; i < tracks.size(); i++) clearTrack(i);
        tracks.clear();
    }

    public void clearTrack(int track) {
        SpineTrackEntry current = getCurrent(track);
        if (current == null) return;
        disposeNext(current);
        tracks.set(track, null);
        for (SpineTrackEntry e = current; e != null; e = e.mixingFrom) end(e);
        current.mixingFrom = null;
    }

    /** Advances every track by dt seconds (scaled by each entry's time scale). */
    public void update(float dt) {
        float delta = dt;
        for (int i = 0; i < tracks.size(); i++) {
            SpineTrackEntry current = tracks.get(i);
            if (current == null) continue;
            current.animationLast = current.nextAnimationLast;
            current.trackLast = current.nextTrackLast;
            float currentDelta = delta * current.timeScale;
            if (current.delay > 0f) {
                current.delay -= currentDelta;
                if (current.delay > 0f) continue;
                currentDelta = -current.delay;
                current.delay = 0f;
            }
            SpineTrackEntry next = current.next;
            if (next != null) {
                float nextTime = current.trackLast - next.delay;
                if (nextTime >= 0f) {
                    next.delay = 0f;
                    next.trackTime += current.timeScale == 0f ? 0f : (nextTime / current.timeScale + delta) * next.timeScale;
                    current.trackTime += currentDelta;
                    current.next = null;
                    setCurrent(i, next, true);
                    for (SpineTrackEntry e = next; e.mixingFrom != null; e = e.mixingFrom) e.mixTime += delta;
                    continue;
                }
            } else if (current.trackLast >= current.trackEnd && current.mixingFrom == null) {
                tracks.set(i, null);
                end(current);
                continue;
            }
            if (current.mixingFrom != null) updateMixingFrom(current, delta);
            current.trackTime += currentDelta;
        }
    }

    /** Applies the current times: records what was played and fires the completions. */
    public void apply() {
        for (SpineTrackEntry current : new ArrayList<>(tracks)) {
            if (current == null || current.delay > 0f) continue;
            for (SpineTrackEntry e = current; e != null; e = e.mixingFrom) applyEntry(e);
        }
    }

    private void applyEntry(SpineTrackEntry e) {
        float duration = e.animationEnd;
        boolean complete;
        if (e.loop) {
            complete = duration == 0f || (e.trackLast >= 0f && e.trackLast % duration > e.trackTime % duration);
        } else {
            float time = Math.min(e.trackTime, duration);
            complete = time >= duration && e.animationLast < duration;
        }
        e.nextAnimationLast = e.loop && duration > 0f ? e.trackTime % duration : Math.min(e.trackTime, duration);
        e.nextTrackLast = e.trackTime;
        if (complete) e.fire(SpineTrackEntry.COMPLETE);
    }

    private SpineTrackEntry setEntry(int track, String name, float duration, boolean loop) {
        SpineTrackEntry current = expandTo(track);
        SpineTrackEntry entry = new SpineTrackEntry(this, track, name, duration, loop);
        boolean interrupt = true;
        if (current != null) {
            if (current.nextTrackLast == -1f) {
                // Never applied: replaced without mixing from it.
                tracks.set(track, current.mixingFrom);
                current.fire(SpineTrackEntry.INTERRUPT);
                end(current);
                disposeNext(current);
                current = current.mixingFrom;
                interrupt = false;
            } else {
                disposeNext(current);
            }
        }
        entry.mixDuration = current == null ? 0f : defaultMix;
        setCurrent(track, entry, interrupt);
        return entry;
    }

    private SpineTrackEntry addEntry(int track, String name, float duration, boolean loop, float delay) {
        SpineTrackEntry last = expandTo(track);
        if (last != null) {
            while (last.next != null) last = last.next;
        }
        SpineTrackEntry entry = new SpineTrackEntry(this, track, name, duration, loop);
        entry.mixDuration = last == null ? 0f : defaultMix;
        if (last == null) {
            setCurrent(track, entry, true);
        } else {
            last.next = entry;
            if (delay <= 0f) delay = Math.max(delay + trackComplete(last) - entry.mixDuration, 0f);
        }
        entry.delay = delay;
        return entry;
    }

    /** Track time at which the entry completes next (as the spine runtime computes it). */
    private static float trackComplete(SpineTrackEntry e) {
        float duration = e.animationEnd;
        if (duration != 0f) {
            if (e.loop) return duration * (1 + (int) (e.trackTime / duration));
            if (e.trackTime < duration) return duration;
        }
        return e.trackTime;
    }

    private void setCurrent(int track, SpineTrackEntry entry, boolean interrupt) {
        SpineTrackEntry from = tracks.get(track);
        tracks.set(track, entry);
        if (from != null) {
            if (interrupt) from.fire(SpineTrackEntry.INTERRUPT);
            from.next = null;
            entry.mixingFrom = from;
            entry.mixTime = 0f;
        }
        entry.fire(SpineTrackEntry.START);
    }

    /** Advances the entries mixing out; they end when the mix is done. */
    private void updateMixingFrom(SpineTrackEntry to, float delta) {
        SpineTrackEntry from = to.mixingFrom;
        if (from == null) return;
        if (to.mixTime >= to.mixDuration) {
            to.mixingFrom = null;
            for (SpineTrackEntry e = from; e != null; e = e.mixingFrom) end(e);
            return;
        }
        from.animationLast = from.nextAnimationLast;
        from.trackLast = from.nextTrackLast;
        from.trackTime += delta * from.timeScale;
        to.mixTime += delta;
    }

    private SpineTrackEntry expandTo(int track) {
        while (tracks.size() <= track) tracks.add(null);
        return tracks.get(track);
    }

    private void disposeNext(SpineTrackEntry entry) {
        SpineTrackEntry next = entry.next;
        entry.next = null;
        for (; next != null; next = next.next) next.fire(SpineTrackEntry.DISPOSE);
    }

    private void end(SpineTrackEntry e) {
        if (e.ended) return;
        e.fire(SpineTrackEntry.END);
        e.fire(SpineTrackEntry.DISPOSE);
    }
}
