// Stand-in for androidx.work.ListenableWorker (WorkManager is not on Maven Central): holds the
// worker's context and input, and the Result the work ends with.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters workerParams;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext.getApplicationContext();
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    public abstract static class Result {
        public static Result success() {
            return new Success();
        }

        public static Result failure() {
            return new Failure();
        }

        public static final class Success extends Result {
        }

        public static final class Failure extends Result {
        }
    }
}
