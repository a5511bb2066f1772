package com.alletia.meemo.appwidget

import android.content.Context
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.AppWidgetHelper.OpenGameScene
import com.alletia.meemo.appwidget.base.UniversalReply

/**
 * A widget that shows one card (title) and opens the game at the reply's default jump.
 */
abstract class UniversalAppWidget<T : UniversalReply>(replyClass: Class<T>, layoutId: Int) :
    ReplyAppWidget<T>(replyClass, layoutId) {

    override fun bindContent(context: Context, views: RemoteViews, appWidgetId: Int, reply: T) {
        views.setTextViewText(R.id.tv_widget_title, reply.title ?: "")
    }

    override fun bindOpenGame(context: Context, views: RemoteViews, appWidgetId: Int, reply: T?) {
        AppWidgetHelper.bindOpenGameEvent(
            context, AppWidgetHelper.REQ_CODE_FRIEND_WIDGET_OPEN_GAME + appWidgetId, false, views,
            OpenGameScene.UNIVERSAL, reply
        )
    }
}
