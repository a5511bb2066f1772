package com.alletia.meemo.appwidget.base

import androidx.annotation.Keep

/**
 * Fields every widget reply of the server carries.
 */
@Keep
open class BaseWidgetReply {
    var statCookie: String? = null
    var config: Config? = null

    @Keep
    class Config {
        var defaultJump: String? = null
    }
}
