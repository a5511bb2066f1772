/*
 * Holds enums read from widget JSON by Gson. Card types map from string codes through
 * SerializedName, while accompany widget types carry integer values and are read through a custom
 * adapter.
 */
package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * AppWidget相关的Bean类
 */
@Keep
class WidgetBean {

    @Keep
    enum class WidgetCardType {
        @SerializedName("0")
        WidgetCardTypeUnknown,

        @SerializedName("1")
        WidgetCardTypeCalendar,

        @SerializedName("2")
        WidgetCardTypeMessage,
    }

    @JsonAdapter(AccompanyWidgetTypeAdapter::class)
    @Keep
    enum class AccompanyWidgetType(val value: Int) {
        AccompanyWidgetTypeUnknown(0),

        AccompanyWidgetTypeFriend(2),

        AccompanyWidgetTypeBattle(3),

        AccompanyWidgetTypeHide(5),

        AccompanyWidgetTypeWOW(6);

        companion object {
            /**
             * Scans the entries in order; any value with no match, such as 1 or 4, yields
             * AccompanyWidgetTypeUnknown instead of failing.
             */
            fun fromValue(value: Int): AccompanyWidgetType {
                for (type in entries) {
                    if (type.value == value) {
                        return type
                    }
                }
                return AccompanyWidgetTypeUnknown
            }
        }
    }
}
