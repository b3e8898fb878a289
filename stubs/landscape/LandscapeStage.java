// Stand-in for the host: the landscape stage (model, sky, size, thread controller on the simulated clock).
package landscape;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import threading.ThreadController;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;

public class LandscapeStage {
    private final StageModel model;
    private final Sky sky = new Sky();
    private final ThreadController threadController;
    private final float width;
    private final float height;

    LandscapeStage(StageModel model, ThreadController threadController, float width, float height) {
        this.model = model;
        this.threadController = threadController;
        this.width = width;
        this.height = height;
    }

    public StageModel getModel() {
        return model;
    }

    public Sky getSky() {
        return sky;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The x of an object on the stage: a landscape actor's world x, else its x in stage space. */
    public float getX(DisplayObject obj) {
        if (obj instanceof LandscapeActor) return ((LandscapeActor) obj).getWorldX();
        Container parent = obj.getParent();
        if (parent == null) return obj.getX();
        return parent.localToGlobal(new math.Vector2(obj.getX(), obj.getY())).data[0];
    }
}
