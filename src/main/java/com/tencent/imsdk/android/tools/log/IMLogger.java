/*
 * Static wrappers that write debug and warning lines to the Android log under the single tag
 * IMSDK.
 */
package com.tencent.imsdk.android.tools.log;

import android.util.Log;

public class IMLogger {
    private static final String TAG = "IMSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
