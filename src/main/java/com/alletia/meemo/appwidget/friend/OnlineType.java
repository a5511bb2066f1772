/*
 * Online status of a widget friend, mapped by Gson from the strings "0" through "8"; each constant
 * has its own value, so unlike FriendRelation the mapping is one-to-one.
 */
package com.alletia.meemo.appwidget.friend;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum OnlineType {

    @SerializedName("0")
    WIDGET_ONLINE_TYPE_UNKNOWN,

    @SerializedName("1")
    WIDGET_ONLINE_TYPE_ONLINE,

    @SerializedName("2")
    WIDGET_ONLINE_TYPE_OFFLINE,

    @SerializedName("3")
    WIDGET_ONLINE_TYPE_GAMING,

    @SerializedName("4")
    WIDGET_ONLINE_TYPE_IDLE,

    @SerializedName("5")
    WIDGET_ONLINE_TYPE_VISIT_HOMESTEAD,

    @SerializedName("6")
    WIDGET_ONLINE_TYPE_BEVISIT_HOMESTEAD,

    @SerializedName("7")
    WIDGET_ONLINE_TYPE_WOW_GAMING,

    // 服务器配置
    @SerializedName("8")
    WIDGET_ONLINE_SVR_CFG

}
