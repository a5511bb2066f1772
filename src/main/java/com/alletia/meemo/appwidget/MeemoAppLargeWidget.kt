/*
 * The 4x2 friend widget fills its list from the reply through AppWidgetHelper.bindListView and
 * binds the tap targets that open the game. Caching, the server request, the state line and
 * refresh come from ReplyAppWidget, so this class only overrides the type getters and the two bind
 * hooks.
 */
package com.alletia.meemo.appwidget

import android.content.Context
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.AppWidgetHelper.OpenGameScene
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.appwidget.friend.WidgetReply

/**
 * The 4x2 friend widget: online friends list and the current activity.
 */
class MeemoAppLargeWidget : ReplyAppWidget<WidgetReply>(WidgetReply::class.java, R.layout.widget_friend_large) {
    override fun getWidgetType() = WidgetType.TYPE_FRIEND

    override fun getWidgetInternalType() = WidgetInternalType.TYPE_FRIEND_4x2

    override fun bindContent(context: Context, views: RemoteViews, appWidgetId: Int, reply: WidgetReply) {
        AppWidgetHelper.bindListView(context, views, appWidgetId, reply)
    }

    override fun bindOpenGame(context: Context, views: RemoteViews, appWidgetId: Int, reply: WidgetReply?) {
        // Each request code is a per-purpose base plus appWidgetId, so it differs between placed
        // widgets and between the two tap targets.
        AppWidgetHelper.bindOpenGameEvent(
            context, AppWidgetHelper.REQ_CODE_FRIEND_WIDGET_OPEN_GAME + appWidgetId, false, views,
            OpenGameScene.FRIEND_LIST, reply
        )
        // The activity tap is bound only when the reply carries an activity; with a null reply or
        // no activity, only the friend-list tap is bound.
        if (reply?.activity != null) {
            AppWidgetHelper.bindOpenGameEvent(
                context, AppWidgetHelper.REQ_CODE_FRIEND_ACTIVITY + appWidgetId, false, views,
                OpenGameScene.ACTIVITY, reply
            )
        }
    }
}
