// Stand-in for the engine: a tint colour (rgb and alpha) given to shading.ColorTransforms.tint.
package geom;

import math.Color4;
import math.Vector3;

public class ColorTransform4 extends Color4 {
    public ColorTransform4(float r, float g, float b, float a) {
        super(r, g, b, a);
    }

    public ColorTransform4(Vector3 rgb, float a) {
        super(rgb.data[0], rgb.data[1], rgb.data[2], a);
    }
}
