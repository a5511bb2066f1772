// Stand-in for androidx.work.OneTimeWorkRequest: which worker to run, its input and start delay.
package androidx.work;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final Data inputData;
    final long delayMillis;

    private OneTimeWorkRequest(Builder b) {
        workerClass = b.workerClass;
        inputData = b.inputData;
        delayMillis = b.delayMillis;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Data inputData = new Data(new HashMap<>());
        private long delayMillis;

        /**
         * The library's builder accepts any ListenableWorker subclass, but this one only accepts
         * Worker subclasses.
         */
        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setInitialDelay(long duration, TimeUnit unit) {
            delayMillis = unit.toMillis(duration);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
