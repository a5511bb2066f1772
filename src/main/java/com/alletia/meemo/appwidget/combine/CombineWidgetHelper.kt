package com.alletia.meemo.appwidget.combine

import android.content.Intent
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.util.PageUtil
import com.alletia.meemo.utils.MMKVUtil

/**
 * Tab state of the combined friend and battle widget.
 */
object CombineWidgetHelper {
    private const val KEY_DEFAULT_VIEW = "combine_default_view"
    private const val KEY_CUR_TAB = "combine_cur_tab"

    /** The view the combined widget shows first. */
    fun markDefaultWidgetView(type: WidgetInternalType) {
        MMKVUtil.encodeInt(KEY_DEFAULT_VIEW, type.ordinal)
        MMKVUtil.encodeInt(KEY_CUR_TAB, type.ordinal)
    }

    /** True when the intent's "tab" (an internal type ordinal) differs from the stored tab, which it then replaces. */
    fun isTabChanged(intent: Intent?): Boolean {
        val tab = intent?.getIntExtra("tab", -1) ?: -1
        if (tab < 0) {
            return false
        }
        val cur = MMKVUtil.decodeInt(KEY_CUR_TAB, MMKVUtil.decodeInt(KEY_DEFAULT_VIEW, WidgetInternalType.TYPE_FRIEND_4x2.ordinal))
        MMKVUtil.encodeInt(KEY_CUR_TAB, tab)
        return tab != cur
    }

    fun isCombinePagingWidget(from: String, type: WidgetInternalType?): Boolean {
        return from == PageUtil.FROM_PAGE_TAB && type == WidgetInternalType.TYPE_FRIEND_4x2 &&
            WidgetConfigMgr.combineWidget()
    }
}
