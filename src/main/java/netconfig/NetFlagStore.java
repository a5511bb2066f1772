/*
 * Copies one entry of a config map into the private net_flags preferences as a string, using
 * AppConfigs' context. A key that is absent from the map, or mapped to null, leaves any stored
 * value untouched.
 */
package netconfig;

import android.content.Context;

import com.alletia.meemo.utils.AppConfigs;

import java.util.Map;

/** The network layer's flags, copied from the server's widget config. */
public final class NetFlagStore {
    private static final String FILE = "net_flags";

    private NetFlagStore() {
    }

    public static void syncFlag(String key, Map<String, String> kv) {
        String value = kv.get(key);
        if (value != null) {
            AppConfigs.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }
}
