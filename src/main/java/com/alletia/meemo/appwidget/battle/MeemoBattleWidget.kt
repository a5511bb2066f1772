/*
 * The battle record widget binds its list view to BattleListWidgetService, passing the records as
 * JSON in the adapter intent, and sets one tap template that opens the game for every row.
 * Everything else comes from ReplyAppWidget.
 */
package com.alletia.meemo.appwidget.battle

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.AppWidgetHelper.OpenGameScene
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.ReplyAppWidget
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.google.gson.Gson

/**
 * The battle record widget: the latest matches as a list.
 */
class MeemoBattleWidget : ReplyAppWidget<Battle>(Battle::class.java, R.layout.widget_battle) {
    override fun getWidgetType() = WidgetType.TYPE_BATTLE_RECORD

    override fun getWidgetInternalType() = WidgetInternalType.TYPE_BATTLE_RECORD

    override fun bindContent(context: Context, views: RemoteViews, appWidgetId: Int, reply: Battle) {
        val intent = Intent(context, BattleListWidgetService::class.java)
        intent.putExtra("widgetId", appWidgetId)
        // A null records list is serialized as the JSON text "null".
        intent.putExtra("battle_list_data", Gson().toJson(reply.records))
        intent.putExtra("battle_list_has_highlight", reply.hasHighlight)
        // The extras go into the data URI so a new reply binds a new adapter.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.list_view_battle, intent)
        // Rows can only trigger this template through their own fill-in intents; the request code
        // base plus appWidgetId makes the template differ per widget.
        views.setPendingIntentTemplate(
            R.id.list_view_battle,
            AppWidgetHelper.getOpenGameIntent(
                context, AppWidgetHelper.REQ_CODE_LIST_CLICK + appWidgetId, OpenGameScene.UNIVERSAL, reply,
                isOpenList = true
            )
        )
        // Makes the host reload the list data even when the adapter intent is unchanged.
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view_battle)
    }
}
