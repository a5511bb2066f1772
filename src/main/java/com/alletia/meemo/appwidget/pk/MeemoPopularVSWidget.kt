/*
 * Binds the PK widget on the widget_pk layout from a PkReply, under the PK type both outside and
 * inside the widget code. The bind step changes no views and only saves the reply's players for
 * this widget id.
 */
package com.alletia.meemo.appwidget.pk

import android.content.Context
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.ReplyAppWidget
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType

/**
 * The PK widget; it keeps its players for the refresh button's style.
 */
class MeemoPopularVSWidget : ReplyAppWidget<PkReply>(PkReply::class.java, R.layout.widget_pk) {
    override fun getWidgetType() = WidgetType.TYPE_PK

    override fun getWidgetInternalType() = WidgetInternalType.TYPE_PK

    override fun bindContent(context: Context, views: RemoteViews, appWidgetId: Int, reply: PkReply) {
        // A null players list is saved as an empty string, which getPKPlayerInfo reads back as
        // null.
        PkInfoReqService.savePKPlayerInfo(appWidgetId, reply.players)
    }
}
