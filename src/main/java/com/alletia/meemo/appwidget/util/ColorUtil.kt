package com.alletia.meemo.appwidget.util

import android.graphics.Color

object ColorUtil {
    /** The colour of a "#RRGGBB" or "#AARRGGBB" text; null when empty or invalid. */
    fun parseColor(color: String?): Int? {
        if (color.isNullOrEmpty()) {
            return null
        }
        return try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
