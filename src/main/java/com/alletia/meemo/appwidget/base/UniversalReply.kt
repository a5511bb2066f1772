package com.alletia.meemo.appwidget.base

import androidx.annotation.Keep

/**
 * Reply of the widgets that show one card: its title and where a tap leads.
 */
@Keep
open class UniversalReply : BaseWidgetReply() {
    var title: String? = null
}
