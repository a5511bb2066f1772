package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.BaseWidgetReply

/**
 * The PK widget's reply; players' first entry "FOR_POPULARITY_PK" marks popularity mode.
 */
@Keep
class PkReply : BaseWidgetReply() {
    var players: List<String>? = null
}
