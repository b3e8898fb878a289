// Stand-in for the engine: a display object holding children (add, remove, find by name, dispose, tick).
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;
import math.Vector2;

public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    /** Adds the child last; a child of another container is moved here. */
    public DisplayObject addChild(DisplayObject child) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(child);
        child.parent = this;
        return child;
    }

    public DisplayObject removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
        return child;
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject c : children) {
            if (name.equals(c.getName())) return c;
        }
        return null;
    }

    /** Depth-first search of the whole subtree. */
    public DisplayObject getChildByNameOrNullRecursive(String name) {
        DisplayObject c = getChildByName(name);
        if (c != null) return c;
        for (DisplayObject d : children) {
            if (d instanceof Container) {
                c = ((Container) d).getChildByNameOrNullRecursive(name);
                if (c != null) return c;
            }
        }
        return null;
    }

    public void disposeChildren() {
        for (DisplayObject c : new ArrayList<>(children)) c.dispose();
        children.clear();
    }

    /** The point in this container's space mapped to the root's space. */
    public Vector2 localToGlobal(Vector2 p) {
        float px = p.data[0];
        float py = p.data[1];
        for (DisplayObject d = this; d != null; d = d.parent) {
            float sx = px * d.getScaleX();
            float sy = py * d.getScaleY();
            float c = (float) Math.cos(d.getRotation());
            float s = (float) Math.sin(d.getRotation());
            px = sx * c - sy * s + d.getX();
            py = sx * s + sy * c + d.getY();
        }
        return new Vector2(px, py);
    }

    /** Ticks every child (a snapshot, so children may change during the tick). */
    @Override
    public void tick(long dtMs) {
        for (DisplayObject c : new ArrayList<>(children)) {
            if (c.parent == this && !c.isDisposed()) c.tick(dtMs);
        }
    }

    @Override
    public void dispose() {
        if (isDisposed()) return;
        disposeChildren();
        super.dispose();
    }
}
