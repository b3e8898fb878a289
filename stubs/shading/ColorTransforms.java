// Stand-in for the engine: colour-transform helpers (also serves the files' ColorTransforms, Lighting, Colors, ColorTransformUtil and ColorUtil names).
package shading;

import landscape.LandscapeContext;
import landscape.LightModel;
import math.Color4;

public final class ColorTransforms {
    private ColorTransforms() {
    }

    public static ColorTransform copy(ColorTransform ct) {
        return new ColorTransform(ct.values);
    }

    public static void copyTransform(ColorTransform src, ColorTransform dst) {
        dst.copyFrom(src);
    }

    /** Identity rgb with the alpha multiplier a. */
    public static ColorTransform fromAlpha(float a) {
        ColorTransform ct = new ColorTransform();
        ct.values[3] = a;
        return ct;
    }

    /** All four multipliers set to v. */
    public static ColorTransform uniform(float v) {
        ColorTransform ct = new ColorTransform();
        for (int i = 0; i < 4; i++) ct.values[i] = v;
        return ct;
    }

    /** Identity multipliers with the rgb offsets set to v (0 = no highlight). */
    public static ColorTransform createColorTransform(float v) {
        ColorTransform ct = new ColorTransform();
        for (int i = 4; i < 7; i++) ct.values[i] = v;
        return ct;
    }

    /** A copy whose multipliers are multiplied by the colour. */
    public static ColorTransform multiply(ColorTransform ct, Color4 c) {
        ColorTransform r = copy(ct);
        for (int i = 0; i < 4; i++) r.values[i] *= c.components[i];
        return r;
    }

    /** A copy with the colour's rgb, weighted by its alpha, added to the multipliers. */
    public static ColorTransform tint(ColorTransform ct, Color4 c) {
        ColorTransform r = copy(ct);
        for (int i = 0; i < 3; i++) r.values[i] += c.components[i] * c.components[3];
        return r;
    }

    /** a + (b - a) * t, value by value. */
    public static ColorTransform mix(ColorTransform a, ColorTransform b, float t) {
        ColorTransform r = new ColorTransform();
        for (int i = 0; i < 8; i++) r.values[i] = a.values[i] + (b.values[i] - a.values[i]) * t;
        return r;
    }

    /** Multiplies the rgb multipliers in place by the light at the distance ("ground", "light"). */
    public static void applyLight(LightModel model, ColorTransform ct, float distanceMeters, String mode) {
        float[] light = model.getColor(distanceMeters, mode);
        for (int i = 0; i < 3; i++) ct.values[i] *= light[i];
    }

    public static void applyLight(LandscapeContext context, ColorTransform ct, float distanceMeters, String mode) {
        applyLight(context.getLightModel(), ct, distanceMeters, mode);
    }

    /** Perceived brightness 0..1 of the colour's rgb. */
    public static float brightness(Color4 c) {
        float[] v = c.components;
        return 0.299f * v[0] + 0.587f * v[1] + 0.114f * v[2];
    }

    /** Flicker between 1 - amount and 1 at the angular speed. */
    public static float modulate(float time, float speed, float amount) {
        return math.MathUtil.oscillate(time, speed, amount);
    }
}
