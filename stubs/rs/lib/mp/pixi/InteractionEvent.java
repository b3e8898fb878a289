// Stand-in for the engine: a pointer event (a tap on a display object).
package rs.lib.mp.pixi;

public class InteractionEvent {
    private final DisplayObject target;

    public InteractionEvent(DisplayObject target) {
        this.target = target;
    }

    public DisplayObject getTarget() {
        return target;
    }
}
