package com.rallaria.pandora.srp.util.log;

import android.util.Log;

import com.rallaria.srp.recorder.DisplayUtil;
import com.rallaria.srp.recorder.LogConfig;
import com.rallaria.srp.recorder.LogcatLogger;
import com.rallaria.srp.recorder.TraceLogger;

/**
 * Level-filtered log facade of the recorder. Level bits: 1 verbose, 2 debug, 4 info, 8 warning,
 * 16 error. Lines go to the TraceLogger (file and logcat) once the app context is known, and to
 * logcat alone before that.
 */
public class LogUtil {
    /** Console levels 0..5 (off, error, warning, info, debug, all) as level masks. */
    public static final int[] LEVEL_MASKS = {0, 48, 56, 60, 62, 63};

    public static volatile int traceLevel = 63;
    public static TraceLogger logger;
    public static boolean creating;

    public static void setTraceLevel(int level) {
        traceLevel = LEVEL_MASKS[Math.max(0, Math.min(level, LEVEL_MASKS.length - 1))];
    }

    public static void v(String tag, String msg) {
        log(1, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(4, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(8, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        log(8, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        log(16, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(16, tag, msg, t);
    }

    public static void log(int level, String tag, String msg, Throwable t) {
        if ((traceLevel & level) == 0) {
            return;
        }
        String text = t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t);
        TraceLogger l = getLogger();
        if (l != null) {
            l.writeLog(level, tag, text, t);
        } else {
            LogcatLogger.INSTANCE.log(level, Thread.currentThread(), System.currentTimeMillis(), tag, text, t);
        }
    }

    /** Lines logged while the logger is being made go to logcat. */
    public static synchronized TraceLogger getLogger() {
        if (logger == null && DisplayUtil.appContext != null && !creating) {
            creating = true;
            try {
                logger = new TraceLogger(new LogConfig());
            } finally {
                creating = false;
            }
        }
        return logger;
    }
}
