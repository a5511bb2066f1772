/*
 * An activity, startable from any context, that asks the system to pin a widget and then polls
 * once a second whether the number of placed widgets of that provider rose. It resolves the
 * provider class from the dart type and records the widget count before pinning. It reports the
 * outcome through notifyAddWidgetResult, either when a new widget appears or after
 * install_detect_times polls without one. If AppWidgetHelper.isPinningAppWidget is false when a
 * poll runs, it finishes without reporting. onDestroy removes any pending poll.
 */
package com.alletia.meemo.appwidget.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.base.WidgetConfigMgr

/**
 * A see-through activity that asks the system to pin a widget, then checks each second whether a
 * new one was placed; after "install_detect_times" checks without one, the install failed.
 */
class WidgetInstallingActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var widgetClass: Class<out android.appwidget.AppWidgetProvider>? = null
    /**
     * The widget count before pinning; a later count above it counts as a placed widget.
     */
    private var countBefore = 0
    private var checks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0 and goes through the same conversions.
        val dartType = intent.getIntExtra(EXTRA_DART_TYPE, 0)
        val clazz = AppWidgetHelper.getWidgetClass(
            AppWidgetHelper.getWidgetTypeFromDartType(AppWidgetHelper.convertWidgetTypeIfNeed(dartType))
        )
        widgetClass = clazz
        countBefore = AppWidgetHelper.getWidgetId(this, clazz)?.size ?: 0
        AppWidgetHelper.pinAppWidget(this, clazz, dartType)
        // The first poll runs one second after the request, on the main looper.
        handler.postDelayed(::check, CHECK_INTERVAL)
    }

    private fun check() {
        val clazz = widgetClass ?: return
        // The pin callback already told the result.
        if (!AppWidgetHelper.isPinningAppWidget) {
            finish()
            return
        }
        // Only counts are compared, so if one widget is removed while another is added, the count
        // stays the same and reads as not added.
        val added = (AppWidgetHelper.getWidgetId(this, clazz)?.size ?: 0) > countBefore
        // checks counts finished polls. With the default install_detect_times of 10 and the 1000
        // ms interval, failure is reported after about 10 seconds.
        checks++
        if (added || checks >= WidgetConfigMgr.optInt("install_detect_times", 10)) {
            AppWidgetHelper.notifyAddWidgetResult(this, added, AppWidgetHelper.NotifyAddResultFrom.TIMER_CHECK)
            finish()
        } else {
            handler.postDelayed(::check, CHECK_INTERVAL)
        }
    }

    override fun onDestroy() {
        // Null removes every pending callback, so no poll runs after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_DART_TYPE = "dart_type"
        private const val CHECK_INTERVAL = 1000L

        fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        fun start(context: Context, dartWidgetType: Int) {
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a service or the
            // application, start it.
            context.startActivity(
                Intent(context, WidgetInstallingActivity::class.java)
                    .putExtra(EXTRA_DART_TYPE, dartWidgetType)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
