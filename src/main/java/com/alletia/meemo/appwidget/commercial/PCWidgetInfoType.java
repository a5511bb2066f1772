/*
 * Gson maps the JSON strings "0", "1" and "2" to these commercial widget info kinds.
 */
package com.alletia.meemo.appwidget.commercial;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum PCWidgetInfoType {

    // 活动
    @SerializedName("0")
    PCActivityType,

    @SerializedName("1")
    PCRPType,

    @SerializedName("2")
    PCCollectionType
}
