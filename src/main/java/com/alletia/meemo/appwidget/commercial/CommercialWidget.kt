/*
 * The commercial widget only names its types. It draws nothing from the reply and gets caching,
 * the state line, refresh and the default UNIVERSAL open-game tap from ReplyAppWidget.
 */
package com.alletia.meemo.appwidget.commercial

import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.ReplyAppWidget
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType

/**
 * The commercial (promotion) widget.
 */
class CommercialWidget : ReplyAppWidget<CommercialReply>(CommercialReply::class.java, R.layout.widget_commercial) {
    override fun getWidgetType() = WidgetType.TYPE_COMMERCIAL

    override fun getWidgetInternalType() = WidgetInternalType.TYPE_COMMERCIAL
}
