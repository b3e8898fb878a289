// Stand-in for the engine: a 3-float vector (also serves the files' geom.V3 name).
package math;

import java.util.Arrays;

public class Vector3 {
    /** The three components; {@link #values} is the same array. */
    public final float[] data;
    public final float[] values;

    public Vector3(float v) {
        this(v, v, v);
    }

    public Vector3(float x, float y, float z) {
        data = new float[]{x, y, z};
        values = data;
    }

    /** The live component array. */
    public float[] values() {
        return data;
    }

    public void set(float x, float y, float z) {
        data[0] = x;
        data[1] = y;
        data[2] = z;
    }

    public float length() {
        return (float) Math.sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3 && Arrays.equals(data, ((Vector3) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "(" + data[0] + ", " + data[1] + ", " + data[2] + ")";
    }
}
