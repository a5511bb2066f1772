package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep

import l8.b_2
import l8.c_2

/**
 * AppWidget相关的Bean类
 */
@Keep
class WidgetBean {

    @Keep
    enum class WidgetCardType {
        @c_2("0")
        WidgetCardTypeUnknown,

        @c_2("1")
        WidgetCardTypeCalendar,

        @c_2("2")
        WidgetCardTypeMessage,
    }

    @b_2(AccompanyWidgetTypeAdapter::class)
    @Keep
    enum class AccompanyWidgetType(val value: Int) {
        AccompanyWidgetTypeUnknown(0),

        AccompanyWidgetTypeFriend(2),

        AccompanyWidgetTypeBattle(3),

        AccompanyWidgetTypeHide(5),

        AccompanyWidgetTypeWOW(6);

        companion object {
            /**
             * Values are not contiguous: unlisted ones, such as 1 or 4, map to
             * AccompanyWidgetTypeUnknown and do not throw.
             */
            fun fromValue(value: Int): AccompanyWidgetType {
                for (access in entries) {
                    if (access.value == value) {
                        return access
                    }
                }
                return AccompanyWidgetTypeUnknown
            }
        }
    }
}
