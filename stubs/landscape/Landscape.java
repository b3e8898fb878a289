// Stand-in for the host: the landscape base class (context, stage with model and sky, view, camera/projector, settings, sounds, clock).
package landscape;

import fc.LandscapeContextDelta;
import rs.core.event.DeltaEvent;
import sound.SoundPool;
import threading.ThreadController;

public class Landscape {
    /** 2024-01-15 12:00 GMT, the default start of the game time. */
    public static final long DEFAULT_START_TIME = 1705320000000L;
    public static final float VIEW_WIDTH = 2048f;
    public static final float VIEW_HEIGHT = 1024f;

    private final ThreadController threadController = new ThreadController();
    private final Value<String> season;
    private final StageModel model;
    private final LandscapeContext context;
    private final LandscapeStage stage;
    private final LandscapeSettings settings;
    private final Camera camera = new Camera();
    private final LandscapeView view;
    private final SoundPool soundPool = new SoundPool();
    private long startTime = DEFAULT_START_TIME;

    public Landscape() {
        this("summer");
    }

    public Landscape(String season) {
        checkSeason(season);
        this.season = new Value<>(season);
        this.model = new StageModel(this.season, startTime);
        this.context = new LandscapeContext(new ContextState(this.season), new LightModel(model));
        this.stage = new LandscapeStage(model, threadController, VIEW_WIDTH, VIEW_HEIGHT);
        this.settings = new LandscapeSettings(model);
        this.view = new LandscapeView(this, camera);
    }

    public LandscapeContext getContext() {
        return context;
    }

    public LandscapeStage getStage() {
        return stage;
    }

    public LandscapeView getView() {
        return view;
    }

    public Camera getCamera() {
        return camera;
    }

    /** Projects world x/z (and y/z) to the screen; the same object as the camera. */
    public Camera getProjector() {
        return camera;
    }

    public LandscapeSettings getSettings() {
        return settings;
    }

    /** The same store as getSettings(). */
    public LandscapeSettings getStateStore() {
        return settings;
    }

    public SoundPool getSoundPool() {
        return soundPool;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    /** Game time of clock 0 (GMT ms); the model time is this plus the clock. */
    public void setStartTime(long gmtMillis) {
        startTime = gmtMillis;
        syncTime();
    }

    /** Moves the model time to the clock. */
    public void syncTime() {
        model.getTime().setValue(startTime + threadController.getNow());
    }

    /** Sets the wind; tells the context (wind delta) and the sky. */
    public void setWindSpeed(float speed) {
        if (Float.isNaN(speed) || Float.isInfinite(speed)) throw new IllegalArgumentException("wind speed " + speed);
        context.setWindSpeed(speed);
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.setWind(true);
        context.getOnChange().dispatch(new DeltaEvent("change", delta));
        stage.getSky().getOnChange().dispatch(new DeltaEvent("change", "wind"));
    }

    /** Sets the season; tells the context (season delta) and the sky. */
    public void setSeason(String name) {
        checkSeason(name);
        if (name.equals(season.getValue())) return;
        season.setValue(name);
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.setSeason(true);
        context.getOnChange().dispatch(new DeltaEvent("change", delta));
        stage.getSky().getOnChange().dispatch(new DeltaEvent("change", "season"));
    }

    /** Starts or stops the rain; the weather tells its listeners, then the sky. */
    public void setRain(boolean on) {
        if (model.getWeather().getCurrent().getRain().isActive() == on) return;
        model.getWeather().setRain(on);
        stage.getSky().getOnChange().dispatch(new DeltaEvent("change", "weather"));
    }

    private static void checkSeason(String name) {
        switch (String.valueOf(name)) {
            case "spring":
            case "summer":
            case "autumn":
            case "winter":
                return;
            default:
                throw new IllegalArgumentException("unknown season: " + name + " (spring, summer, autumn, winter)");
        }
    }
}
