package com.tencent.imsdk.android.api.config;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

/** SDK settings: the manifest's application meta-data, else the caller's default. */
public class IMSDKConfig {
    public static boolean getOrMetaData(String key, String metaKey, boolean def) {
        Object value = get(metaKey);
        if (value == null) {
            return def;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    public static String getOrMetaData(String key, String metaKey, String def) {
        Object value = get(metaKey);
        return value == null ? def : value.toString();
    }

    private static Object get(String metaKey) {
        Object value = null;
        Activity activity = T.mGlobalActivityUpToDate;
        if (activity != null) {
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
