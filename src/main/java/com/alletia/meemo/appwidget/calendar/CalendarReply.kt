/*
 * Reply model of the calendar widget; it adds no fields to BaseWidgetReply.
 */
package com.alletia.meemo.appwidget.calendar

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.BaseWidgetReply

@Keep
class CalendarReply : BaseWidgetReply()
