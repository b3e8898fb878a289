// Stand-in for the host: the wind as the view shows it (direction angle and speed, read from the context).
package landscape;

public class Wind {
    private final LandscapeContext context;

    Wind(LandscapeContext context) {
        this.context = context;
    }

    /** Heading in degrees: 0 blows towards +x, 180 towards -x. */
    public float getDirection() {
        return context.getWindSpeed() < 0f ? 180f : 0f;
    }

    /** Wind strength in m/s (not signed). */
    public float getSpeed() {
        return Math.abs(context.getWindSpeed());
    }
}
