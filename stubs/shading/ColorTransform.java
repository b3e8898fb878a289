// Stand-in for the engine: a colour transform, 8 floats: r, g, b, a multipliers then r, g, b, a offsets.
package shading;

import java.util.Arrays;

public class ColorTransform {
    public final float[] values;

    /** The identity transform. */
    public ColorTransform() {
        values = new float[]{1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
    }

    /** A transform with the given 8 values (copied; missing values stay identity). */
    public ColorTransform(float[] v) {
        this();
        System.arraycopy(v, 0, values, 0, Math.min(v.length, 8));
    }

    public float get(int i) {
        return values[i];
    }

    public void set(int i, float v) {
        values[i] = v;
    }

    public void copyFrom(ColorTransform other) {
        System.arraycopy(other.values, 0, values, 0, 8);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorTransform && Arrays.equals(values, ((ColorTransform) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "ColorTransform" + Arrays.toString(values);
    }
}
