// Stand-in for the host: a playable sound that records play, pan, volume and loop count (no audio output).
package sound;

public class Sound {
    private final SoundPool pool;
    private final String path;
    private float pan;
    private float volume = 1f;
    private int loopCount;
    private int playCount;
    private boolean playing;
    private long playStartTime = -1;

    Sound(SoundPool pool, String path) {
        this.pool = pool;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public float getPan() {
        return pan;
    }

    /** -1 (left) .. 1 (right). */
    public void setPan(float pan) {
        this.pan = Math.max(-1f, Math.min(1f, pan));
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, volume);
    }

    public int getLoopCount() {
        return loopCount;
    }

    /** Number of repeats after the first play; -1 loops until stopped. */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getPlayStartTime() {
        return playStartTime;
    }

    public void play() {
        playCount++;
        playing = true;
        playStartTime = pool.now();
        pool.recordPlay(this);
    }

    public void stop() {
        playing = false;
    }

    @Override
    public String toString() {
        return "Sound(" + path + ", pan=" + pan + ", volume=" + volume + ", loop=" + loopCount + ")";
    }
}
