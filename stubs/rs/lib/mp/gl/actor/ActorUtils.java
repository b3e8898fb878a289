// Stand-in for the engine: actor helpers.
package rs.lib.mp.gl.actor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;

public final class ActorUtils {
    private ActorUtils() {
    }

    /**
     * Prepares the actors of a container for display: the actors that follow their depth are put in
     * drawing order, far (large worldZ) first; other children keep their places.
     */
    public static void prepare(Container container) {
        List<DisplayObject> children = container.getChildren();
        List<Integer> slots = new ArrayList<>();
        List<GlActor> actors = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            DisplayObject c = children.get(i);
            if (c instanceof GlActor && ((GlActor) c).getZOrderUpdateEnabled()) {
                slots.add(i);
                actors.add((GlActor) c);
            }
        }
        actors.sort(Comparator.comparingDouble((GlActor a) -> a.getWorldZ()).reversed());
        for (int k = 0; k < slots.size(); k++) children.set(slots.get(k), actors.get(k));
    }
}
