// Stand-in for the host: a tickable, cancellable task (preload tasks, AI tasks); finish() ends it and calls the finish callbacks.
package task;

import java.util.ArrayList;
import java.util.List;

public class Task {
    /** Called once when the task finishes or is cancelled. */
    public interface Callback {
        void onFinish(Task task);
    }

    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private final List<Callback> callbacks = new ArrayList<>();
    private String name;

    public Task() {
        this.name = getClass().getSimpleName();
    }

    public Task(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void start() {
        if (started) return;
        started = true;
        doStart();
    }

    /** One step of work; only while started and not done. */
    public void tick() {
        if (!isRunning()) return;
        doTick();
    }

    public void cancel() {
        if (isDone()) return;
        cancelled = true;
        if (started) doCancel();
        fireDone();
    }

    public void finish() {
        if (isDone()) return;
        finished = true;
        doFinish();
        fireDone();
    }

    /** Adds a callback run when the task is done (finished or cancelled); runs at once if it already is. */
    public void onFinish(Callback callback) {
        if (isDone()) {
            callback.onFinish(this);
            return;
        }
        callbacks.add(callback);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isRunning() {
        return started && !isDone();
    }

    public boolean isDone() {
        return finished || cancelled;
    }

    protected void doStart() {
    }

    protected void doTick() {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }

    private void fireDone() {
        List<Callback> list = new ArrayList<>(callbacks);
        callbacks.clear();
        for (Callback c : list) c.onFinish(this);
    }

    @Override
    public String toString() {
        return name + (finished ? "[finished]" : cancelled ? "[cancelled]" : started ? "[running]" : "[new]");
    }
}
