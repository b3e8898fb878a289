// Stand-in for the host: the sound pool; getSound(path) gives a sound, and every play is recorded with its pan, volume and loop count.
package sound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import threading.ThreadController;

public class SoundPool {
    /** One recorded play. */
    public static final class PlayRecord {
        public final String path;
        public final float pan;
        public final float volume;
        public final int loopCount;
        public final long time;

        PlayRecord(String path, float pan, float volume, int loopCount, long time) {
            this.path = path;
            this.pan = pan;
            this.volume = volume;
            this.loopCount = loopCount;
            this.time = time;
        }

        @Override
        public String toString() {
            return "play " + path + " pan=" + pan + " volume=" + volume + " loop=" + loopCount + " at " + time + " ms";
        }
    }

    /** Optional listener, e.g. the start program prints each play. */
    public interface PlayListener {
        void onPlay(PlayRecord record);
    }

    private final List<Sound> sounds = new ArrayList<>();
    private final List<PlayRecord> plays = new ArrayList<>();
    private PlayListener playListener;

    /** A new sound (its own channel) for the file at [path]. */
    public Sound getSound(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("sound path is empty");
        Sound s = new Sound(this, path);
        sounds.add(s);
        return s;
    }

    public List<Sound> getSounds() {
        return Collections.unmodifiableList(sounds);
    }

    public List<PlayRecord> getPlays() {
        return Collections.unmodifiableList(plays);
    }

    public void setPlayListener(PlayListener listener) {
        this.playListener = listener;
    }

    void recordPlay(Sound s) {
        PlayRecord r = new PlayRecord(s.getPath(), s.getPan(), s.getVolume(), s.getLoopCount(), now());
        plays.add(r);
        if (playListener != null) playListener.onPlay(r);
    }

    long now() {
        ThreadController t = ThreadController.getCurrent();
        return t == null ? 0L : t.getNow();
    }
}
