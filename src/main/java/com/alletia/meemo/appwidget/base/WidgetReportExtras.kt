/*
 * Keeps one extra report string per widget internal type in MMKV, keyed by the type's name; a
 * value that was never set, or a null, reads as an empty string.
 */
package com.alletia.meemo.appwidget.base

import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.utils.MMKVUtil

/**
 * Per widget type extra text sent with its reports.
 */
object WidgetReportExtras {
    private fun key(type: WidgetInternalType) = "${type.name}_report_extra"

    fun getExtra(type: WidgetInternalType): String = MMKVUtil.decodeString(key(type), "") ?: ""

    fun setExtra(type: WidgetInternalType, extra: String) {
        MMKVUtil.encodeString(key(type), extra)
    }
}
