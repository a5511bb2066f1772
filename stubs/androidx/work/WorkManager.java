// Stand-in for androidx.work.WorkManager: runs each enqueued worker once on a background thread
// after its delay; cancelAllWork drops the work not yet started.
package androidx.work;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final CopyOnWriteArrayList<ScheduledFuture<?>> pending = new CopyOnWriteArrayList<>();

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WorkManager(context);
        }
        return instance;
    }

    public void enqueue(OneTimeWorkRequest request) {
        ScheduledFuture<?> future = executor.schedule(() -> {
            try {
                Worker worker = request.workerClass
                        .getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(request.inputData));
                // The returned Result is ignored here, whereas WorkManager records success or
                // failure and runs the work again on a retry.
                worker.doWork();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, request.delayMillis, TimeUnit.MILLISECONDS);
        pending.add(future);
    }

    public void cancelAllWork() {
        for (ScheduledFuture<?> f : pending) {
            // cancel(false) lets an already started worker run to its end, whereas WorkManager
            // also stops running work.
            f.cancel(false);
        }
        pending.clear();
    }
}
