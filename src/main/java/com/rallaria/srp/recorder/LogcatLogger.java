/*
 * Singleton logger that sends each record to Android Logcat, mapping bit-flag levels to Log
 * priorities.
 */
package com.rallaria.srp.recorder;

import android.util.Log;

/**
 * Android OS 日志实现
 * 
 */
public final class LogcatLogger extends AbstractLogger {
    public static final LogcatLogger INSTANCE = new LogcatLogger();

    @Override
    public void write(final int level, final Thread theThread, final long theTimeUtcMilliseconds, final String theTag,
                      final String theMessage,
                      final Throwable theThrowable) {

        // Levels are single-bit values: 1 verbose, 2 debug, 4 info, 8 warn, and 16 or 32 error.
        // Any other value, such as the combined 3, logs nothing. Thread and timestamp are not
        // used.
        switch (level) {
            case 1:
                Log.v(theTag, theMessage, theThrowable);
                break;
            case 2:
                Log.d(theTag, theMessage, theThrowable);
                break;
            case 4:
                Log.i(theTag, theMessage, theThrowable);
                break;
            case 8:
                Log.w(theTag, theMessage, theThrowable);
                break;
            case 16:
            case 32:
                Log.e(theTag, theMessage, theThrowable);
                break;
        }
    }
}
