// Stand-in for the engine: a textured polyline (rope) display object.
package rs.lib.mp.pixi;

import math.Vector2;

/**
 * Keeps the settings and points it is given and draws nothing; getLength is the sum of the
 * straight segments between consecutive points.
 */
public class Path extends DisplayObject {
    private final boolean free;
    private int color = 0xffffff;
    private float width = 1f;
    private int quality = 1;
    private Vector2[] points = new Vector2[0];
    private Texture texture;

    public Path() {
        this(false);
    }

    /** A free path has loose ends (a hanging tail). */
    public Path(boolean free) {
        this.free = free;
    }

    public boolean isFree() {
        return free;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public Vector2[] getPoints() {
        return points;
    }

    public void setPoints(Vector2[] points) {
        this.points = points;
    }

    /** Length of the polyline through the points. */
    public float getLength() {
        float l = 0f;
        for (int i = 1; i < points.length; i++) l += points[i].sub(points[i - 1]).length();
        return l;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
