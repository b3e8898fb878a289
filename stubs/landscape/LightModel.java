// Stand-in for the host: the light model; the light colour follows the time of day and season, and distance adds haze.
package landscape;

public class LightModel {
    private static final long DAY = 24L * 3600L * 1000L;
    private final StageModel model;

    LightModel(StageModel model) {
        this.model = model;
    }

    /** Sun height -1 (midnight) .. 1 (noon), from the GMT time of day. */
    public float getSunElevation() {
        long t = Math.floorMod(model.getTime().getValue(), DAY);
        return (float) -Math.cos(2.0 * Math.PI * t / DAY);
    }

    /** 0 at night .. 1 in full day. */
    public float getDaylight() {
        return smooth(-0.2f, 0.3f, getSunElevation());
    }

    /** RGB light colour on the objects (no haze). */
    public float[] getLight() {
        float d = getDaylight();
        boolean winter = "winter".equals(model.getSeason().getValue());
        float[] night = {0.22f, 0.27f, 0.45f};
        float[] day = winter ? new float[]{0.95f, 0.97f, 1.0f} : new float[]{1f, 1f, 0.97f};
        return new float[]{mix(night[0], day[0], d), mix(night[1], day[1], d), mix(night[2], day[2], d)};
    }

    /** RGB of the air (haze) colour. */
    public float[] getHaze() {
        float d = getDaylight();
        return new float[]{mix(0.1f, 0.75f, d), mix(0.12f, 0.82f, d), mix(0.2f, 0.92f, d)};
    }

    /**
     * RGB multipliers for an object at [distanceMeters]: "ground" gets the light, "light" (self-lit
     * things) half of the darkening; the haze grows with the distance.
     */
    public float[] getColor(float distanceMeters, String mode) {
        float[] light = getLight();
        if ("light".equals(mode)) {
            for (int i = 0; i < 3; i++) light[i] = mix(light[i], 1f, 0.5f);
        }
        float[] haze = getHaze();
        float h = 1f - (float) Math.exp(-Math.max(0f, distanceMeters) / 3000f);
        return new float[]{mix(light[0], haze[0], h), mix(light[1], haze[1], h), mix(light[2], haze[2], h)};
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float smooth(float e0, float e1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return t * t * (3f - 2f * t);
    }
}
