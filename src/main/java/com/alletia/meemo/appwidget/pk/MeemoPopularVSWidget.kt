package com.alletia.meemo.appwidget.pk

import android.content.Context
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.UniversalAppWidget
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType

/**
 * The PK widget; it keeps its players for the refresh button's style.
 */
class MeemoPopularVSWidget : UniversalAppWidget<PkReply>(PkReply::class.java, R.layout.widget_pk) {
    override fun getWidgetType() = WidgetType.TYPE_PK

    override fun getWidgetInternalType() = WidgetInternalType.TYPE_PK

    override fun bindContent(context: Context, views: RemoteViews, appWidgetId: Int, reply: PkReply) {
        super.bindContent(context, views, appWidgetId, reply)
        PkInfoReqService.savePKPlayerInfo(appWidgetId, reply.players)
    }
}
