/*
 * Builder captures the package name and version strings once, and create() binds an InnerStat to
 * that builder. proxyListener4EventReport returns a wrapper that logs the result's codes and cost
 * with the event type and seqId, then passes the result on to the original listener.
 */
package com.tencent.imsdk.android.tools;

import android.content.Context;
import android.os.SystemClock;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.tools.log.IMLogger;

/** Event report of SDK calls: the report is one "event" line in the SDK log. */
public class InnerStat {
    private final Builder mBuilder;

    private InnerStat(Builder builder) {
        mBuilder = builder;
    }

    /** Wraps listener so that its answer is first reported as one event of eventType. */
    public IMSDKResultListener<IMSDKResult> proxyListener4EventReport(String extra, IMSDKResultListener<IMSDKResult> listener,
                                                                      String eventType, String seqId) {
        // The start time is taken when the wrapper is made, not when the call is issued. Wrapped
        // at 2000 with a result at 2450, the cost is 450ms.
        long start = SystemClock.elapsedRealtime();
        return result -> {
            // mExtraProp is read when the result arrives, so a setExtraProp made after wrapping
            // still appears in this event.
            IMLogger.d("event " + eventType + " seqId=" + seqId + " retCode=" + result.retCode
                    + " thirdCode=" + result.thirdCode + " cost=" + (SystemClock.elapsedRealtime() - start) + "ms"
                    + " app=" + mBuilder.mPackageName + " sdk=" + mBuilder.mSdkVersion + " third=" + mBuilder.mThirdVersion
                    + " extra=" + extra + " prop=" + mBuilder.mExtraProp);
            // A null listener still gets its event logged.
            if (listener != null) {
                listener.onResult(result);
            }
        };
    }

    public static class Builder {
        private final String mPackageName;
        private final String mSdkVersion;
        private final String mThirdVersion;
        /**
         * Volatile so a value set on one thread is seen by the thread that delivers results.
         */
        private volatile String mExtraProp;

        public Builder(Context context, String sdkVersion, String thirdVersion) {
            mPackageName = context.getPackageName();
            mSdkVersion = sdkVersion;
            mThirdVersion = thirdVersion;
        }

        public InnerStat create() {
            return new InnerStat(this);
        }

        /** Extra property attached to every later event. */
        public Builder setExtraProp(String extraProp) {
            mExtraProp = extraProp;
            return this;
        }
    }
}
