/*
 * Relation type of a widget friend, read and written by Gson through the SerializedName strings;
 * @Keep stops shrinking from renaming the constants.
 */
package com.alletia.meemo.appwidget.friend;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum FriendRelation {

    @SerializedName("0")
    WIDGET_FRIEND_RELATION_UNKNOWN,

    @SerializedName("1")
    WIDGET_FRIEND_RELATION_LOVER,

    @SerializedName("2")
    WIDGET_FRIEND_RELATION_FRIEND,

    @SerializedName("3")
    WIDGET_FRIEND_RELATION_SISTER,

    @SerializedName("4")
    WIDGET_FRIEND_RELATION_BROTHER,

    @SerializedName("5")
    WIDGET_FRIEND_RELATION_FAMILY,

    /**
     * This constant and WIDGET_RECENT_TEAMMATE both serialize to "6", so the JSON value alone
     * cannot tell them apart; values 7 to 9 have no constant.
     */
    @SerializedName("6")
    WIDGET_CORPS_MEMBER,

    // 和 WIDGET_CORPS_MEMBER 配置值定义一致
    @SerializedName("6")
    WIDGET_RECENT_TEAMMATE,

    // 服务器配置
    @SerializedName("10")
    WIDGET_SVR_CFG
}
