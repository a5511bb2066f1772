/*
 * Stores the red-dot switch in the private preferences file qmi.srp.setting, opened when the
 * static instance is built. Without an application context at that point, prefs stays null and
 * setRedDotOpen does nothing; apply writes asynchronously.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class RedDotSettings {
    public SharedPreferences prefs;
    public static RedDotSettings instance = new RedDotSettings();

    public RedDotSettings() {
        this.prefs = null;
        Context context = SrCommon.getAppContext();
        if (context != null && this.prefs == null) {
            this.prefs = context.getSharedPreferences("qmi.srp.setting", Context.MODE_PRIVATE);
        }
    }

    public void setRedDotOpen(boolean isOpen) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean("is_open_red_dot", isOpen).apply();
    }
}
