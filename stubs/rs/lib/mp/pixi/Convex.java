// Stand-in for the engine: a textured convex polygon display object.
package rs.lib.mp.pixi;

import math.Vector2;

public class Convex extends DisplayObject {
    private int color = 0xffffff;
    private Vector2[] points = new Vector2[0];
    private Vector2[] uvs = new Vector2[0];
    private Texture texture;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Vector2[] getPoints() {
        return points;
    }

    public void setPoints(Vector2[] points) {
        this.points = points;
    }

    /** The polygon's vertices in local space (the points). */
    public Vector2[] getVertices() {
        return points;
    }

    public Vector2[] getUvs() {
        return uvs;
    }

    public void setUvs(Vector2[] uvs) {
        this.uvs = uvs;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
