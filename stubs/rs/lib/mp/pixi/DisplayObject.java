// Stand-in for the engine: a node of the display tree (name, hash, parent, visibility, alpha, transform, colour transform, dispose).
package rs.lib.mp.pixi;

import shading.ColorTransform;
import util.NameHash;
import rs.core.event.Signal;

public class DisplayObject {
    private String name;
    private int nameHash;
    Container parent;
    private boolean visible = true;
    private float alpha = 1f;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private boolean disposed;
    private final Signal<InteractionEvent> onTap = new Signal<>();
    private ColorTransform colorTransform;
    private final ColorTransform appliedColorTransform = new ColorTransform();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        nameHash = NameHash.fromName(name);
    }

    public int getNameHash() {
        return nameHash;
    }

    public Container getParent() {
        return parent;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /** The x scale; setting it sets both scales. */
    public float getScale() {
        return scaleX;
    }

    public void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    /** Radians. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The editable colour transform (created as identity on first request). */
    public ColorTransform requestColorTransform() {
        if (colorTransform == null) colorTransform = new ColorTransform();
        return colorTransform;
    }

    public ColorTransform getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(ColorTransform ct) {
        colorTransform = ct;
    }

    /** Makes the edited colour transform the one in effect. */
    public void applyColorTransform() {
        appliedColorTransform.copyFrom(requestColorTransform());
    }

    /** The colour transform in effect (the last applied one). */
    public ColorTransform getAppliedColorTransform() {
        return appliedColorTransform;
    }

    /** Taps (pointer clicks) on this object; the host dispatches them. */
    public Signal<InteractionEvent> getOnTap() {
        return onTap;
    }

    /** One frame of the host clock; plain objects do nothing. */
    public void tick(long dtMs) {
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Removes the object from its parent and marks it disposed. */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (parent != null) parent.removeChild(this);
    }
}
