package configflag;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** Boolean flags in one SharedPreferences file that every process of the app reads afresh. */
public final class ConfigFlagReader {
    private static final String FILE = "config_flags";

    private ConfigFlagReader() {
    }

    /** MODE_MULTI_PROCESS reloads the file when another process changed it. */
    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setFlag(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Stores every entry as a flag: "1" and "true" are on. */
    public static void update(Context context, Map<String, String> kv) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, String> e : kv.entrySet()) {
            editor.putBoolean(e.getKey(), "1".equals(e.getValue()) || "true".equals(e.getValue()));
        }
        editor.apply();
    }
}
