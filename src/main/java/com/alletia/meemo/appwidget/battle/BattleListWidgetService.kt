package com.alletia.meemo.appwidget.battle

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the widget host the battle list factory.
 */
class BattleListWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return BattleListRemoteViewsFactory(applicationContext, intent)
    }
}
