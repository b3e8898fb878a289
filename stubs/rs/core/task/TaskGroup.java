// Stand-in for the host: a task made of child tasks; started, it starts them all and finishes when every child is done.
package rs.core.task;

import java.util.ArrayList;
import java.util.List;
import task.Task;

public class TaskGroup extends Task {
    private final List<Task> children = new ArrayList<>();

    public TaskGroup() {
        super("TaskGroup");
    }

    public void add(Task child) {
        if (child == null) throw new IllegalArgumentException("child task is null");
        if (isDone()) throw new IllegalStateException("TaskGroup is already done");
        children.add(child);
        child.onFinish(t -> checkDone());
        if (isStarted()) child.start();
    }

    public List<Task> getChildren() {
        return children;
    }

    @Override
    protected void doStart() {
        for (Task child : new ArrayList<>(children)) child.start();
        checkDone();
    }

    @Override
    protected void doTick() {
        for (Task child : new ArrayList<>(children)) child.tick();
    }

    @Override
    protected void doCancel() {
        for (Task child : new ArrayList<>(children)) child.cancel();
    }

    private void checkDone() {
        if (!isStarted() || isDone()) return;
        for (Task child : children) {
            if (!child.isDone()) return;
        }
        finish();
    }
}
