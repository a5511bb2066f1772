/*
 * Dimension resource ids from R kept as int constants; users turn them into sizes through
 * Resources, and the private constructor blocks instances.
 */
package com.alletia.meemo.appwidget;

/**
 * Sizes of the battle rows.
 */
public final class DimenIds {
    public static final int DIMEN_WIDGET_MEDAL_ICON = R.dimen.widget_medal_icon;
    public static final int DIMEN_WIDGET_SIZE_MEDAL_NAME = R.dimen.widget_size_medal_name;
    public static final int DIMEN_WIDGET_SIZE_MEDAL_NAME_DATE = R.dimen.widget_size_medal_name_date;

    private DimenIds() {
    }
}
