package com.alletia.mars.xlog;

/** The log facade over xlog; here it writes to logcat. */
public final class Log {
    private Log() {
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
