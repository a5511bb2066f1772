/*
 * The activity calendar widget only names its types. It draws nothing from the reply and gets
 * caching, the state line, refresh and the default UNIVERSAL open-game tap from ReplyAppWidget.
 */
package com.alletia.meemo.appwidget.calendar

import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.ReplyAppWidget
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType

/**
 * The activity calendar widget.
 */
class MeemoActivityCalendarWidget :
    ReplyAppWidget<CalendarReply>(CalendarReply::class.java, R.layout.widget_activity_calendar) {
    override fun getWidgetType() = WidgetType.TYPE_ACTIVITY

    override fun getWidgetInternalType() = WidgetInternalType.TYPE_ACTIVITY
}
