// Stand-in for the engine: loads a texture atlas (placeholder: every frame exists) and signals when done, on the next frame.
package rs.lib.mp.pixi;

import kotlin.Unit;
import landscape.LandscapeStage;
import rs.core.event.Signal;
import threading.ThreadController;

public class AtlasLoader {
    private final LandscapeStage stage;
    private final String path;
    private final int resolution;
    private final Signal<AtlasLoader> onFinishSignal = new Signal<>();
    private Atlas atlas;
    private boolean started;

    public AtlasLoader(LandscapeStage stage, String path, int resolution) {
        this.stage = stage;
        this.path = path;
        this.resolution = resolution;
    }

    public String getPath() {
        return path;
    }

    public int getResolution() {
        return resolution;
    }

    /** Dispatched once the atlas is loaded. */
    public Signal<AtlasLoader> getOnFinishSignal() {
        return onFinishSignal;
    }

    /** The loaded atlas (null before the load finishes). */
    public Atlas getAtlas() {
        return atlas;
    }

    /** Starts the load; it finishes on the stage's next clock step. */
    public void start() {
        if (started) return;
        started = true;
        ThreadController thread = stage.getThreadController();
        if (thread == null) {
            finish();
            return;
        }
        thread.post(() -> {
            finish();
            return Unit.INSTANCE;
        });
    }

    private void finish() {
        atlas = new Atlas(path);
        onFinishSignal.dispatch(this);
    }
}
