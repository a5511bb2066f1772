package com.alletia.meemo.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The system's callback once the user placed a pinned widget.
 */
class WidgetPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AppWidgetHelper.notifyAddWidgetResult(context, true, AppWidgetHelper.NotifyAddResultFrom.BROADCAST_RECEIVER)
    }
}
