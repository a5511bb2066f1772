package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.BaseWidgetReply

/**
 * The friend widgets' reply: the friend list and the current activity.
 */
@Keep
class WidgetReply : BaseWidgetReply() {
    var friends: Friends? = null
    var activity: Activity? = null

    @Keep
    class Friends {
        var list: MutableList<WidgetFriend>? = null
        var onlineFriends: Int? = null
        var jump: String? = null
    }

    @Keep
    class Activity {
        var jump: String? = null
    }
}
