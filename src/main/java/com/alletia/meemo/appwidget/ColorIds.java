/*
 * Colour resource ids from R kept as public int constants; the private constructor keeps the class
 * from being instantiated.
 */
package com.alletia.meemo.appwidget;

/**
 * Colours of the battle rows.
 */
public final class ColorIds {
    public static final int COLOR_MATCH_PERFORM_DEFAULT = R.color.match_perform_default;
    public static final int COLOR_RATING_UP = R.color.rating_up;
    public static final int COLOR_RATING_DOWN = R.color.rating_down;

    private ColorIds() {
    }
}
