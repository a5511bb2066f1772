/*
 * Gson model of one friend list row. Fields with non-null defaults read as empty or 0 when the
 * JSON lacks them, and @Keep preserves the names Gson maps.
 */
package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep

/**
 * One row of the friend list; lastLoginTime is in seconds.
 */
@Keep
class WidgetFriend {
    var avatar: String = ""
    var badgeUrl: String = ""
    var highlightIcon: String = ""
    var nickname: String? = null
    var uid: String? = null
    var relationValue: FriendRelation? = null
    var onlineValue: OnlineType? = null
    var onlineColor: String? = null
    var onlineStatusTxt: String = ""
    var hasGold: Int = 0
    var lastLoginTime: Long = 0L
    var refreshFlag: Int = 0
}
