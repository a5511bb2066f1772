package com.alletia.meemo.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alletia.meemo.appwidget.base.WidgetConfigMgr;
import com.alletia.meemo.utils.MMKVUtil;

import configflag.ConfigFlagReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** The server's widget config: saved, read back typed, and reloaded from the store. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigMgrTest {
    private final WidgetConfigMgr cnf = WidgetConfigMgr.INSTANCE;

    @Test
    public void savesAndReadsServerConfig() throws Exception {
        Application app = WidgetTests.app(Map.of("glide_timeout", "3000", "alarm_interval", "9e3",
                "sync_log", "TRUE", "proto_quic", "1", "widgetDebugLog", "true", "enable_smart_widget", "0"));
        assertEquals(3000, cnf.optInt("glide_timeout", 1));
        assertEquals(7L, cnf.optLong("alarm_interval", 7L));
        assertFalse(cnf.optBool("sync_log", true));
        assertNull(cnf.optBoolOrNull("absent"));
        assertEquals("x", cnf.optString("absent", "x"));
        assertFalse(cnf.enableSmartWidget());
        // Copied to the flags other processes and the network layer read.
        assertTrue(ConfigFlagReader.getBoolean(app, "proto_quic"));
        assertTrue(MMKVUtil.decodeBool("widgetDebugLog"));

        // An empty config keeps the last one.
        cnf.saveCnf(Map.of());
        assertEquals(3000, cnf.optInt("glide_timeout", 1));

        // A new process reads it back from the store.
        Field memory = WidgetConfigMgr.class.getDeclaredField("configMap");
        memory.setAccessible(true);
        memory.set(null, null);
        assertEquals("3000", cnf.get("glide_timeout"));
    }
}
