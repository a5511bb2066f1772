package hostwidget;

import android.content.Context;

import configflag.ConfigFlagReader;

/** Whether a widget sits in a host that AppWidgetManager does not list (a vendor assistant). */
public final class HostWidgetChecker {
    public static final String KEY_HOST_WIDGET_ADDED = "host_widget_added";

    private HostWidgetChecker() {
    }

    public static boolean hasAddedWidget(Context context) {
        return ConfigFlagReader.getBoolean(context, KEY_HOST_WIDGET_ADDED);
    }
}
