package com.alletia.meemo.appwidget.commercial

import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.util.PageUtil

object PageableCommercialHelper {
    /** The commercial widget pages locally through the cards it already has. */
    fun isCommercialPageAction(from: String, type: WidgetInternalType?): Boolean {
        return type == WidgetInternalType.TYPE_COMMERCIAL && PageUtil.isPageAction(from)
    }
}
