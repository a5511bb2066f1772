package com.alletia.meemo.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alletia.meemo.appwidget.base.WidgetConfigMgr;
import com.alletia.meemo.utils.AppConfigs;
import com.alletia.meemo.utils.MMKVUtil;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test support: a fresh app state, placed widgets and their drawn views. */
public final class WidgetTests {
    private WidgetTests() {
    }

    /**
     * Fresh context and server config (the objects outlive one test). The ten-second hold on
     * repeated system updates is off, as each test's update is the first for its widget.
     */
    static Application app(Map<String, String> widgetConfig) {
        Application app = RuntimeEnvironment.getApplication();
        AppConfigs.setContext(app);
        Map<String, String> cnf = new HashMap<>(widgetConfig);
        cnf.putIfAbsent("skip_redundant_sys_event", "0");
        WidgetConfigMgr.INSTANCE.saveCnf(cnf);
        return app;
    }

    /** The PB config, as the game's config writer stores it. */
    public static void pbConfig(Map<String, String> kv) {
        MMKVUtil.encodeString("pb_config", new Gson().toJson(kv));
    }

    static void place(Context context, Class<? extends AppWidgetProvider> provider, int id) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, info);
    }

    static Intent update(Context context, Class<? extends AppWidgetProvider> provider, int... ids) {
        return new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    }

    static View view(Context context, int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
    }

    static String text(View root, int viewId) {
        TextView tv = root.findViewById(viewId);
        return tv.getVisibility() == View.VISIBLE ? String.valueOf(tv.getText()) : "<hidden>";
    }

    /** Runs the main looper until done holds, for work on other threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
