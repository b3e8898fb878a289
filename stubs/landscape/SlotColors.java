// Stand-in for the host: the view's slot colours (the current light colour and applying it to a colour transform).
package landscape;

import math.Color4;
import shading.ColorTransform;
import shading.ColorTransforms;

public class SlotColors {
    private final LightModel lightModel;
    private final Value<Color4> light = new Value<>(new Color4(1f, 1f, 1f, 1f));

    SlotColors(LightModel lightModel) {
        this.lightModel = lightModel;
    }

    /** The light colour now (follows the time of day). */
    public Value<Color4> getLight() {
        float[] c = lightModel.getLight();
        light.setValue(new Color4(c[0], c[1], c[2], 1f));
        return light;
    }

    public void applyTransform(ColorTransform ct, float distanceMeters, String mode) {
        ColorTransforms.applyLight(lightModel, ct, distanceMeters, mode);
    }
}
