/*
 * Each log call goes through write, which drops levels below the current threshold, prints to
 * logcat, and appends a timestamped line to the file while enableFileAppender has one open. The
 * threshold and the writer are static state shared by every thread. sLevel is volatile and read
 * without a lock. sAppender is only touched under the class lock, which the synchronized static
 * methods also hold. enableFileAppender may be called again, because it closes the earlier writer
 * first.
 */
package com.alletia.common.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app's logger: logcat, filtered by level, plus an optional plain-text file appender. */
public final class TLog {
    /**
     * Starts at VERBOSE, so nothing is dropped until setLevel raises it; volatile, so a change
     * from one thread is seen by the next write on any other.
     */
    private static volatile Level sLevel = Level.VERBOSE;
    private static Writer sAppender;

    private TLog() {
    }

    /** Opens dir/namePrefix_yyyyMMdd.log (dir null: filesDir/xlog) for appending. */
    public static synchronized void enableFileAppender(Context context, boolean debug, String dir,
                                                       String namePrefix, int cacheDays, int maxFileSize) {
        // Closing first means a repeat call replaces the writer rather than keeping two open.
        closeAppender();
        File folder = dir != null ? new File(dir) : new File(context.getFilesDir(), "xlog");
        folder.mkdirs();
        // Locale.US keeps the file name in ASCII digits whatever the device locale.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File logFile = new File(folder, namePrefix + "_" + day + ".log");
        try {
            sAppender = new FileWriter(logFile, true);
        } catch (IOException e) {
            Log.e("TLog", "file appender not opened: " + logFile, e);
            // File logging is then off, but logcat output carries on.
            sAppender = null;
        }
    }

    public static void setLevel(Level level) {
        sLevel = level;
    }

    public static void v(String tag, String msg) {
        write(Level.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Level.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Level.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Level.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        write(Level.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write(Level.ERROR, tag, msg, tr);
    }

    /** Writes what the file appender holds to its file; sync is kept for the callers' signature. */
    public static synchronized void appenderFlush(boolean sync) {
        if (sAppender == null) return;
        try {
            sAppender.flush();
        } catch (IOException e) {
            Log.e("TLog", "flush failed", e);
        }
    }

    private static void write(Level level, String tag, String msg, Throwable tr) {
        // Example: with sLevel WARN (ordinal 3), a DEBUG call (ordinal 1) returns here before
        // reaching logcat or the file.
        if (level.ordinal() < sLevel.ordinal()) return;
        String text = tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr);
        // Maps ordinals onto android.util.Log priorities. VERBOSE is 2, so VERBOSE to ERROR become
        // 2 to 6, and FATAL (5) is capped at ASSERT (7).
        Log.println(Log.VERBOSE + Math.min(level.ordinal(), Log.ASSERT - Log.VERBOSE), tag, text);
        // Only the file part takes the lock, so logcat output never waits on file I/O. This is the
        // same lock enableFileAppender and appenderFlush hold, so the writer cannot be swapped
        // mid-line.
        synchronized (TLog.class) {
            if (sAppender == null) return;
            try {
                // A new SimpleDateFormat is built per line because one instance is not safe to
                // share across threads. Lines stay in the writer's buffer until appenderFlush or
                // close.
                sAppender.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + level.name().charAt(0) + "/" + tag + ": " + text + "\n");
            } catch (IOException e) {
                Log.e("TLog", "write failed", e);
            }
        }
    }

    /**
     * A close error is ignored and the writer is dropped anyway.
     */
    private static void closeAppender() {
        if (sAppender == null) return;
        try {
            sAppender.close();
        } catch (IOException ignored) {
        }
        sAppender = null;
    }
}
