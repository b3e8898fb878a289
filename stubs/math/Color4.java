// Stand-in for the engine: an RGBA float colour (also serves the files' q7.Color and math.ColorRgba names).
package math;

import java.util.Arrays;

public class Color4 {
    /** r, g, b, a. */
    public final float[] components;

    public Color4(float r, float g, float b, float a) {
        components = new float[]{r, g, b, a};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color4 && Arrays.equals(components, ((Color4) o).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        return "Color4" + Arrays.toString(components);
    }
}
