package com.alletia.meemo.appwidget.util

import android.content.Context
import com.alletia.meemo.appwidget.R

object TimeUtil {
    private const val MINUTE = 60 * 1000L
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR

    /** "Last seen" text for a time in ms: just now, N minutes, N hours, N days (up to 30) ago. */
    fun getIntervalFestival(context: Context, timeMs: Long): String {
        val delta = System.currentTimeMillis() - timeMs
        return when {
            delta < MINUTE -> context.getString(R.string.time_just_now)
            delta < HOUR -> context.getString(R.string.time_minutes_ago, (delta / MINUTE).toInt())
            delta < DAY -> context.getString(R.string.time_hours_ago, (delta / HOUR).toInt())
            delta < 30 * DAY -> context.getString(R.string.time_days_ago, (delta / DAY).toInt())
            else -> context.getString(R.string.time_long_ago)
        }
    }
}
