// Stand-in for the engine: math helpers (also serves the files' MathUtil(s), Easing and Interpolation names).
package math;

public final class MathUtil {
    private MathUtil() {
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Hermite step of x between edge0 and edge1; edge0 > edge1 gives the falling step. */
    public static float smoothStep(float x, float edge0, float edge1) {
        if (edge0 == edge1) return x < edge0 ? 0f : 1f;
        float t = clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Where value lies from a to b, unclamped: 0 at a, 1 at b. */
    public static float inverseLerp(float value, float a, float b) {
        if (a == b) return value < a ? 0f : 1f;
        return (value - a) / (b - a);
    }

    /** Where value lies from `from` to `to`, clamped to 0..1. */
    public static float progress(float value, float from, float to) {
        return clamp(inverseLerp(value, from, to), 0f, 1f);
    }

    /** Same as {@link #progress} with the value last. */
    public static float ramp(float from, float to, float value) {
        return progress(value, from, to);
    }

    /** Oscillates between 1 - amount and 1 with the angular speed (radians per time unit). */
    public static float oscillate(float time, float speed, float amount) {
        return 1f - amount + amount * (0.5f + 0.5f * (float) Math.sin(time * speed));
    }

    /** Interpolates angles (radians) from a to b along the shorter way. */
    public static float lerpAngle(float a, float b, float t) {
        double twoPi = 2.0 * Math.PI;
        double d = (b - a) % twoPi;
        if (d > Math.PI) d -= twoPi;
        if (d < -Math.PI) d += twoPi;
        return (float) (a + d * t);
    }
}
