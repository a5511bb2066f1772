/*
 * Holds one SharedPreferences for the recorder, created on first use behind a double-checked lock
 * on a volatile field.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The recorder's settings file (qmi.srp.setting), opened on first use from DisplayUtil.appContext.
 */
public class SettingsStore {
    public static volatile SettingsStore instance;

    public final SharedPreferences prefs;

    public SettingsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static SettingsStore getInstance() {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    // DisplayUtil.appContext must be set before the first call.
                    instance = new SettingsStore(DisplayUtil.appContext.getSharedPreferences("qmi.srp.setting", Context.MODE_PRIVATE));
                }
            }
        }
        return instance;
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps its listeners only weakly, so the caller must hold its own
        // reference.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
}
