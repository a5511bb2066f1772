/*
 * Hands widget refreshes to GameDataReqService.requestSync, either on the caller's thread or on
 * AsyncRunner's pool. Full refreshes pass a null type, and tapped refreshes pass the widget's own
 * type with the caller's extras.
 */
package com.alletia.meemo.appwidget.util

import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import com.alletia.meemo.appwidget.GameDataReqService
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.utils.AsyncRunner

/**
 * Runs the widget data requests: synchronously for workers, else on the shared pool.
 */
object WidgetReqHelper {
    /**
     * Upper bound for the wake lock: it is dropped after 60 s even if the request is still
     * running.
     */
    private const val WAKE_LOCK_TIMEOUT = 60_000L

    fun refreshDataSync(context: Context, from: String, extras: Bundle) {
        // Runs the request on the calling thread and returns when it does.
        GameDataReqService.requestSync(context, null, from, extras)
    }

    /** Shows the spinner on the tapped widget, then asks for its type's data. */
    fun manualRefresh(context: Context, type: WidgetInternalType?, widgetId: Int, from: String, extras: Bundle) {
        if (type != null) {
            // The spinner update is sent on the caller's thread before the request is queued, so
            // the tap shows at once even when the pool is busy. A null type skips this step.
            GameDataReqService.sendUpdateWidgetEvent(context, null, type, widgetId, from, true, extras)
        }
        AsyncRunner.execute { GameDataReqService.requestSync(context, type, from, extras) }
    }

    /** Asks for the page in extras ("page_index", "common_page_index"). */
    fun paginationRefresh(context: Context, type: WidgetInternalType?, widgetId: Int, from: String, extras: Bundle) {
        AsyncRunner.execute { GameDataReqService.requestSync(context, type, from, extras) }
    }

    fun refreshAllWidgetDataASyncWithWakeLock(context: Context, from: String, extras: Bundle) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "meemo:widget_req")
        // The lock is taken before queuing, so the device also stays awake while the task waits in
        // the pool.
        wakeLock.acquire(WAKE_LOCK_TIMEOUT)
        AsyncRunner.execute {
            try {
                GameDataReqService.requestSync(context, null, from, extras)
            } finally {
                // Releasing a lock the timeout has already freed would throw, so the release only
                // happens while the lock is held.
                if (wakeLock.isHeld) {
                    wakeLock.release()
                }
            }
        }
    }
}
