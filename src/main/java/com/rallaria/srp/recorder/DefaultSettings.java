/*
 * Reads recording settings from the asset file record_config.cfg, parsed as UTF-8 Java properties,
 * on the first getString call of the shared instance. If no context has been set, getString first
 * takes the application context from SrCommon.getAppContext() and then loads. The typed accessors
 * fetch the raw text and convert it with ValueParser. They fall back to the caller's default when
 * the text is empty or cannot be parsed.
 */
package com.rallaria.srp.recorder;

import android.content.Context;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class DefaultSettings {
    public Properties properties;
    public volatile boolean loaded;
    public Context context;
    public static final DefaultSettings instance = new DefaultSettings();

    /**
     * properties is replaced before reading, so a missing asset leaves it empty and every key reads
     * as "".
     */
    public final void loadAssets(Context context) {
        this.properties = new Properties();

        InputStream is = null;
        try {
            is = context.getAssets().open("record_config.cfg");
            // Any open or parse failure is swallowed, so properties keeps whatever was read so
            // far, possibly nothing.
            this.properties.load(new InputStreamReader(is, "UTF-8"));
        } catch (Exception e) {
        }
        finally {
            //close now
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LogUtil.e("PSR DefaultSettings", "load asset properties close failed: " + e);
                }
            }
        }
    }

    public String getString(String key) {
        // Double-checked load: loaded is volatile and set after properties, so a thread that sees
        // it true also sees properties.
        if (!loaded) {

            if (this.context == null) {
                this.context = SrCommon.getAppContext();
            }

            synchronized(this) {

                if (!loaded) {
                    // loaded is set even when loading failed, so the asset is read at most once
                    // per instance.
                    loadAssets(this.context.getApplicationContext());
                    loaded = true;
                }
            }
        }

        String value = null;
        if (this.properties == null) {
            return null;
        }

        value = properties.getProperty(key);

        if (value == null) {

            //try read from assets config
            value = this.properties.getProperty(key);
            LogUtil.i("PSR DefaultSettings", "try read from assets debug config: [" + key + "=" + value + "]");
        }

        // A missing key gives "", not null; null only when properties was never created.
        return value != null ? value : "";
    }

    public boolean getBoolean(String key, boolean defValue) {
        String text = getString(key);

        if (text == null || text.isEmpty()) {
            return defValue;
        }

        // Boolean.valueOf yields true only for "true" in any letter case; other non-empty text
        // such as "yes" or "1" yields false, not defValue.
        return ValueParser.parseOrDefault(text, defValue);
    }

    public boolean isPauseRestartSupported() {

        return getBoolean("IsSupportRecordPauseAndRestart", false);
    }

    public boolean isGameInnerMusicSupported() {

        return getBoolean("IsSupportGameInnerMusic", false);
    }

    public boolean isWaterMaskEnabled() {

        return getBoolean("EnableWaterMask", true);
    }

    public int getMinRecordDuration(int defValue) {
        String val = getString("FreeRecordMinDuration");
        // Non-numeric text falls back inside ValueParser, and a parsed value of zero or below also
        // yields defValue, so "15" gives 15 while "0" or "-5" gives defValue.
        int duration = ValueParser.parseOrDefault(val, defValue);

        if (duration <= 0) {
            return defValue;
        }

        return duration;
    }
}
