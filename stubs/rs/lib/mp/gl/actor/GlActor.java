// Stand-in for the engine: an actor that shows one content object and has a world position and a facing direction.
package rs.lib.mp.gl.actor;

import math.Vector2;
import rs.core.event.SimpleSignal;
import rs.lib.mp.pixi.DisplayObject;

public class GlActor extends BaseActor {
    private DisplayObject content;
    private int direction = 1;
    private final SimpleSignal onDirectionChange = new SimpleSignal();
    private float worldX, worldY, worldZ;
    private float vx;
    private boolean zOrderUpdateEnabled;
    private int zOrder;
    private int layer;
    private int pseudoZ;

    public DisplayObject getContent() {
        return content;
    }

    /** The content is shown as this actor's child; the old content is removed. */
    public void setContent(DisplayObject content) {
        if (this.content != null && this.content.getParent() == this) removeChild(this.content);
        this.content = content;
        if (content != null) addChild(content);
    }

    /** 1 or 2 (the two facings). */
    public int getDirection() {
        return direction;
    }

    /** Dispatches onDirectionChange when the direction really changes. */
    public void setDirection(int direction) {
        if (this.direction == direction) return;
        this.direction = direction;
        onDirectionChange.dispatch();
    }

    public SimpleSignal getOnDirectionChange() {
        return onDirectionChange;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float worldX) {
        this.worldX = worldX;
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float worldY) {
        this.worldY = worldY;
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float worldZ) {
        this.worldZ = worldZ;
    }

    /** (worldX, worldY) as a new vector. */
    public Vector2 getWorldPositionXY() {
        return new Vector2(worldX, worldY);
    }

    public void setWorldPositionXY(Vector2 p) {
        worldX = p.data[0];
        worldY = p.data[1];
    }

    /** Sets worldX and worldZ from (x, z). */
    public void setWorldPositionXZ(Vector2 p) {
        worldX = p.data[0];
        worldZ = p.data[1];
    }

    /** Horizontal speed, world units per second. */
    public float getVx() {
        return vx;
    }

    public void setVx(float vx) {
        this.vx = vx;
    }

    /** While enabled, the actor's drawing order follows its worldZ. */
    public boolean getZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    public void setZOrderUpdateEnabled(boolean enabled) {
        zOrderUpdateEnabled = enabled;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(int pseudoZ) {
        this.pseudoZ = pseudoZ;
    }
}
