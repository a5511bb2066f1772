/*
 * Maps the internal widget type saved under "cur_widget" to the kind of card the smart widget
 * shows. The saved value is an ordinal into WidgetInternalType.
 */
package com.alletia.meemo.appwidget.smartwidget

import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.friend.WidgetBean.AccompanyWidgetType
import com.alletia.meemo.utils.MMKVUtil

object ACCompanyWidgetReqService {
    /** The smart widget's current card, from the saved "cur_widget" type. */
    fun getCurrentWidgetType(): AccompanyWidgetType {
        // With nothing saved, the 4x2 friend ordinal is used. An ordinal out of range gives null,
        // which ends in Unknown.
        val cur = WidgetInternalType.entries.getOrNull(
            MMKVUtil.decodeInt("cur_widget", WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
        )
        // Both friend sizes map to the friend card, and any type not listed, such as PK, gives
        // Unknown.
        return when (cur) {
            WidgetInternalType.TYPE_FRIEND_4x2, WidgetInternalType.TYPE_FRIEND_2x2 -> AccompanyWidgetType.AccompanyWidgetTypeFriend
            WidgetInternalType.TYPE_BATTLE_RECORD -> AccompanyWidgetType.AccompanyWidgetTypeBattle
            WidgetInternalType.TYPE_FRIEND_WOW -> AccompanyWidgetType.AccompanyWidgetTypeWOW
            else -> AccompanyWidgetType.AccompanyWidgetTypeUnknown
        }
    }
}
