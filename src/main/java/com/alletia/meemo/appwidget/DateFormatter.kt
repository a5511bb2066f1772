package com.alletia.meemo.appwidget

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    /** "HH:mm:ss" of a time in ms. */
    fun timeOnly(timeMs: Long): String {
        return SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(timeMs))
    }
}
