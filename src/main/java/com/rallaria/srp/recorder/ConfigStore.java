/*
 * Process-wide typed key/value store backed by one static SparseArray keyed by int. The map is
 * public and static, so every caller shares the same entries. Setters box the value. Each getter
 * returns the stored value only when it has exactly the requested boxed type; otherwise it returns
 * the caller's default, or an empty string for getString.
 */
package com.rallaria.srp.recorder;

import android.util.SparseArray;

public class ConfigStore {
    public static SparseArray<Object> values = new SparseArray<Object>();

    public static void putInt(int key, int val) {
        values.put(key, val);
    }

    public static int getInt(int key, int def) {
        Object val = values.get(key);

        // A key stored under another type reads as absent: after putInt(5, 7), getFloat(5, 1f)
        // returns 1f because the stored Integer is not a Float.
        if (val == null || !(val instanceof Integer)) {
            return def;
        }

        return (Integer)values.get(key);
    }

    public static void putFloat(int key, float val) {
        values.put(key, val);
    }

    public static float getFloat(int key, float def) {
        Object val = values.get(key);

        if (val == null || !(val instanceof Float)) {
            return def;
        }

        return (Float)values.get(key);
    }

    public static void putBoolean(int key, boolean val) {
        values.put(key, val);
    }

    public static boolean getBoolean(int key, boolean def) {
        Object val = values.get(key);

        if (val == null || !(val instanceof Boolean)) {
            return def;
        }

        return (Boolean)values.get(key);
    }

    public static long getLong(int key, long def) {
        Object val = values.get(key);

        if (val == null || !(val instanceof Long)) {
            return def;
        }

        return (Long)values.get(key);
    }

    public static String getString(int key) {
        Object val = values.get(key);

        if (val == null || !(val instanceof String)) {
            return "";
        }

        return (String)values.get(key);
    }
}
