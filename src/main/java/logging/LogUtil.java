package logging;

import android.util.Log;

/** Debug log of the video pre-cache. */
public final class LogUtil {
    private LogUtil() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
