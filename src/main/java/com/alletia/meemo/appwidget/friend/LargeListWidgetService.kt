/*
 * Gives the widget host a LargeListRemoteViewsFactory built on the application context rather than
 * the passed context.
 */
package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent

class LargeListWidgetService : BaseListWidgetService() {
    override fun createFactory(context: Context, intent: Intent): BaseListRemoteViewsFactory {
        return LargeListRemoteViewsFactory(applicationContext, intent)
    }
}
