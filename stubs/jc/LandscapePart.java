// Stand-in for the host: a part (layer) of a landscape with its lifecycle: preload, init, attach, detach, dispose, key/special events, pause.
package jc;

import landscape.Landscape;
import landscape.LandscapeStage;
import landscape.Renderer;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.ValueEvent;
import sound.SoundPool;
import task.Task;

public abstract class LandscapePart {
    private final Landscape landscape;
    private final String path;
    private final Container container = new Container();
    private Task preloadTask;
    private boolean initialized;
    private boolean attached;
    private boolean disposed;
    private boolean play = true;

    protected LandscapePart(Landscape landscape, String path) {
        if (landscape == null) throw new IllegalArgumentException("landscape is null");
        this.landscape = landscape;
        this.path = path;
        container.setName(path);
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public String getPath() {
        return path;
    }

    public Container getContainer() {
        return container;
    }

    public LandscapeStage getStage() {
        return landscape.getStage();
    }

    public Renderer getRenderer() {
        return landscape.getView().getRenderer();
    }

    public SoundPool getSoundPool() {
        return landscape.getSoundPool();
    }

    /** The same pool as getSoundPool(). */
    public SoundPool getSoundManager() {
        return landscape.getSoundPool();
    }

    public Task getPreloadTask() {
        return preloadTask;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** True while the part plays (not paused). */
    public boolean isPlay() {
        return play;
    }

    /** Starts loading (once); the task is started if doPreload did not start it. */
    public Task preload() {
        checkNotDisposed("preload");
        if (preloadTask != null) return preloadTask;
        Task t = doPreload();
        if (t == null) {
            t = new Task("preload " + path);
            t.start();
            t.finish();
        }
        preloadTask = t;
        if (!t.isStarted()) t.start();
        return t;
    }

    public void init() {
        checkNotDisposed("init");
        if (initialized) return;
        initialized = true;
        doInit();
    }

    /** Attaches the part to the landscape (init first if needed); after a detach it can attach again. */
    public void attach() {
        checkNotDisposed("attach");
        if (attached) return;
        if (!initialized) init();
        attached = true;
        landscape.getView().getRootContainer().addChild(container);
        doAfterAttach();
    }

    public void detach() {
        if (!attached) return;
        doDetach();
        attached = false;
        if (container.getParent() != null) container.getParent().removeChild(container);
    }

    /** Detaches if attached, then doDispose() runs while isDisposed is still false; isDisposed is set after it. */
    public void dispose() {
        if (attached) detach();
        doDispose();
        disposed = true;
    }

    public void setPlay(boolean play) {
        if (this.play == play) return;
        this.play = play;
        if (initialized && !disposed) doPausedChange(!play);
    }

    public void setPaused(boolean paused) {
        setPlay(!paused);
    }

    public void keyEvent(ValueEvent e) {
        if (!attached || disposed) return;
        doKeyEvent(e);
    }

    /** A named special event; true when the part handled it. */
    public boolean specialEvent(String name) {
        if (disposed) return false;
        return doSpecialEvent(name);
    }

    public boolean runSpecialEvent(String name) {
        return specialEvent(name);
    }

    protected Task doPreload() {
        return null;
    }

    protected void doInit() {
    }

    protected void doAfterAttach() {
    }

    protected void doDetach() {
    }

    /** Base part: cancels an unfinished preload and disposes the display container. */
    protected void doDispose() {
        if (preloadTask != null && !preloadTask.isDone()) preloadTask.cancel();
        if (!container.isDisposed()) container.dispose();
    }

    protected void doKeyEvent(ValueEvent e) {
    }

    protected void doPausedChange(boolean paused) {
    }

    protected boolean doSpecialEvent(String name) {
        return false;
    }

    private void checkNotDisposed(String what) {
        if (disposed) throw new IllegalStateException(getClass().getSimpleName() + "." + what + "(): the part is disposed");
    }
}
