/*
 * Wraps a RunnableFuture with an int priority so that a priority queue of Runnables can order it
 * by COMPARATOR. Every Runnable and Future method delegates to src unchanged.
 */
package priority;

import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A task's future that a priority queue can order: lower priority values first. */
public class PriorityFuture<T> implements RunnableFuture<T> {
    /**
     * Casts both arguments, so the queue must hold only PriorityFuture or a ClassCastException
     * follows. Priority 1 sorts before 3, and equal priorities compare as 0, leaving their order
     * to the queue.
     */
    public static final Comparator<Runnable> COMPARATOR =
            (a, b) -> Integer.compare(((PriorityFuture<?>) a).priority, ((PriorityFuture<?>) b).priority);

    private final RunnableFuture<T> src;
    /**
     * Never exposed; only COMPARATOR reads it.
     */
    private final int priority;

    public PriorityFuture(RunnableFuture<T> src, int priority) {
        this.src = src;
        this.priority = priority;
    }

    @Override
    public void run() {
        src.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return src.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return src.isCancelled();
    }

    @Override
    public boolean isDone() {
        return src.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return src.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return src.get(timeout, unit);
    }
}
