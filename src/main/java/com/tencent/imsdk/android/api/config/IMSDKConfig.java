/*
 * Static string-keyed settings. set stores runtime values in one shared map, and both
 * getOrMetaData overloads go through get. get falls back to the current activity's application
 * meta-data, looked up under a separate meta key, and the caller converts the value or uses its
 * default.
 */
package com.tencent.imsdk.android.api.config;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK settings: a value set at runtime wins, else the manifest's application meta-data, else the
 * caller's default.
 */
public class IMSDKConfig {
    /**
     * Accessed only from the class-locked set and get methods.
     */
    private static final Map<String, Object> sConfig = new HashMap<>();

    public static synchronized void set(String key, Object value) {
        sConfig.put(key, value);
    }

    public static boolean getOrMetaData(String key, String metaKey, boolean def) {
        Object value = get(key, metaKey);
        if (value == null) {
            return def;
        }
        // A Boolean is used as is; any other object goes through its string, so "TRUE" is true and
        // "yes" is false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    public static String getOrMetaData(String key, String metaKey, String def) {
        Object value = get(key, metaKey);
        // Non-string values are converted by toString, so an Integer meta-data value 5 comes back
        // as "5".
        return value == null ? def : value.toString();
    }

    private static synchronized Object get(String key, String metaKey) {
        Object value = sConfig.get(key);
        // With no activity recorded, only runtime values can be found.
        Activity activity = T.mGlobalActivityUpToDate;
        if (value == null && activity != null) {
            try {
                Bundle metaData = activity.getPackageManager()
                        .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (metaData != null) {
                    value = metaData.get(metaKey);
                }
            } catch (PackageManager.NameNotFoundException e) {
                IMLogger.w("read meta-data " + metaKey + " failed: " + e.getMessage());
            }
        }
        return value;
    }
}
