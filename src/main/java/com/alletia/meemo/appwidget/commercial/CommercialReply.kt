/*
 * Reply model of the commercial widget; it adds no fields to BaseWidgetReply.
 */
package com.alletia.meemo.appwidget.commercial

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.BaseWidgetReply

@Keep
class CommercialReply : BaseWidgetReply()
