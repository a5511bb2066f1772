/*
 * The 2x2 friend widget shows only the online friend count and has one tap target that opens the
 * game at the friend list; everything else comes from ReplyAppWidget.
 */
package com.alletia.meemo.appwidget

import android.content.Context
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.AppWidgetHelper.OpenGameScene
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.appwidget.friend.WidgetReply

/**
 * The 2x2 friend widget: how many friends are online.
 */
class MeemoAppSmallWidget : ReplyAppWidget<WidgetReply>(WidgetReply::class.java, R.layout.widget_friend_small) {
    override fun getWidgetType() = WidgetType.TYPE_FRIEND_SMALL

    override fun getWidgetInternalType() = WidgetInternalType.TYPE_FRIEND_2x2

    override fun bindContent(context: Context, views: RemoteViews, appWidgetId: Int, reply: WidgetReply) {
        // A missing friends block or count shows as 0; the format adds a leading space, so 3
        // becomes " 3".
        views.setTextViewText(R.id.tv_online_cnt, " %d".format(reply.friends?.onlineFriends ?: 0))
    }

    override fun bindOpenGame(context: Context, views: RemoteViews, appWidgetId: Int, reply: WidgetReply?) {
        // Passes true where the 4x2 widget passes false, matching the no-auth binding in
        // ReplyAppWidget, which passes true only for TYPE_FRIEND_SMALL.
        AppWidgetHelper.bindOpenGameEvent(
            context, AppWidgetHelper.REQ_CODE_FRIEND_WIDGET_OPEN_GAME + appWidgetId, true, views,
            OpenGameScene.FRIEND_LIST, reply
        )
    }
}
