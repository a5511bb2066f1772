package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the widget host one list factory per adapter intent.
 */
abstract class BaseListWidgetService : RemoteViewsService() {
    abstract fun createFactory(context: Context, intent: Intent): BaseListRemoteViewsFactory

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return createFactory(this, intent)
    }
}
