// Stand-in for the engine: a request to play an animation on a track (name, loop, queue, reverse, delay, mix, speed).
package skeleton;

public class AnimationRequest {
    private final String name;
    private final boolean loop;
    private final boolean queue;
    private final boolean reverse;
    private final float delay;
    private final float mixDuration;
    private float speed = Float.NaN;
    private boolean deferReset;

    public AnimationRequest(String name, boolean loop, boolean queue) {
        this(name, loop, queue, false, 0f, Float.NaN);
    }

    public AnimationRequest(String name, boolean loop, boolean queue, boolean reverse) {
        this(name, loop, queue, reverse, 0f, Float.NaN);
    }

    public AnimationRequest(String name, boolean loop, boolean queue, boolean reverse, float delay) {
        this(name, loop, queue, reverse, delay, Float.NaN);
    }

    /** delay in seconds; mixDuration NaN = not given. */
    public AnimationRequest(String name, boolean loop, boolean queue, boolean reverse, float delay, float mixDuration) {
        this.name = name;
        this.loop = loop;
        this.queue = queue;
        this.reverse = reverse;
        this.delay = delay;
        this.mixDuration = mixDuration;
    }

    public String getName() {
        return name;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isQueue() {
        return queue;
    }

    public boolean isReverse() {
        return reverse;
    }

    public float getDelay() {
        return delay;
    }

    public float getMixDuration() {
        return mixDuration;
    }

    /** NaN = not given. */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Restart the animation even when the same one is playing. */
    public boolean isDeferReset() {
        return deferReset;
    }

    public void setDeferReset(boolean deferReset) {
        this.deferReset = deferReset;
    }

    @Override
    public String toString() {
        return "AnimationRequest(" + name + ", loop=" + loop + ", queue=" + queue + ", reverse=" + reverse + ", delay=" + delay + ")";
    }
}
