// Stand-in for the engine: a 2-float vector (also serves the files' geom/geometry/q7 Vector2 names).
package math;

import java.util.Arrays;

public class Vector2 {
    /** The two components; {@link #coords} and {@link #xy} are the same array. */
    public final float[] data;
    public final float[] coords;
    public final float[] xy;

    public Vector2(float v) {
        this(v, v);
    }

    public Vector2(float x, float y) {
        data = new float[]{x, y};
        coords = data;
        xy = data;
    }

    public float getX() {
        return data[0];
    }

    public float getY() {
        return data[1];
    }

    public float x() {
        return data[0];
    }

    /** The live component array. */
    public float[] coords() {
        return data;
    }

    public float[] getValues() {
        return data;
    }

    public float[] toArray() {
        return data;
    }

    public Vector2 copy() {
        return new Vector2(data[0], data[1]);
    }

    public Vector2 add(Vector2 v) {
        return new Vector2(data[0] + v.data[0], data[1] + v.data[1]);
    }

    public Vector2 plus(Vector2 v) {
        return add(v);
    }

    public Vector2 sub(Vector2 v) {
        return new Vector2(data[0] - v.data[0], data[1] - v.data[1]);
    }

    public Vector2 minus(Vector2 v) {
        return sub(v);
    }

    public Vector2 subtract(Vector2 v) {
        return sub(v);
    }

    public Vector2 mul(float f) {
        return new Vector2(data[0] * f, data[1] * f);
    }

    public Vector2 times(float f) {
        return mul(f);
    }

    public Vector2 multiply(float f) {
        return mul(f);
    }

    public Vector2 div(float f) {
        return new Vector2(data[0] / f, data[1] / f);
    }

    /** A copy moved by dx along x. */
    public Vector2 shift(float dx) {
        return new Vector2(data[0] + dx, data[1]);
    }

    public Vector2 offset(float dx) {
        return shift(dx);
    }

    /** A copy rotated by the angle in radians. */
    public Vector2 rotate(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vector2(data[0] * c - data[1] * s, data[0] * s + data[1] * c);
    }

    public float length() {
        return (float) Math.sqrt(data[0] * data[0] + data[1] * data[1]);
    }

    /** Scales this vector to length 1 in place (a zero vector stays zero). */
    public Vector2 normalize() {
        float l = length();
        if (l > 0f) {
            data[0] /= l;
            data[1] /= l;
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector2 && Arrays.equals(data, ((Vector2) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "(" + data[0] + ", " + data[1] + ")";
    }
}
