package priority;

import java.util.concurrent.Callable;

/** A task with a priority; a lower value runs first (see PriorityFuture.COMPARATOR). */
public abstract class PriorityTask<T> implements Callable<T> {
    private final int priority;

    protected PriorityTask(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
