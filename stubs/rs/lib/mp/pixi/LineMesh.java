// Stand-in for the engine: a polyline display object with a colour per point.
package rs.lib.mp.pixi;

import math.Color4;
import math.Vector2;

public class LineMesh extends DisplayObject {
    private Vector2[] points = new Vector2[0];
    private Color4[] colors = new Color4[0];

    public Vector2[] getPoints() {
        return points;
    }

    public void setPoints(Vector2[] points) {
        this.points = points;
    }

    public Color4[] getColors() {
        return colors;
    }

    public void setColors(Color4[] colors) {
        this.colors = colors;
    }
}
