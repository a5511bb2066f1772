package com.alletia.meemo.appwidget.util

/**
 * The "from" values of paging taps: the page buttons and the tab of the combined widget.
 */
object PageUtil {
    const val FROM_PAGE_PREV = "page_prev"
    const val FROM_PAGE_NEXT = "page_next"
    const val FROM_PAGE_TAB = "page_tab"

    fun isPageAction(from: String): Boolean {
        return from == FROM_PAGE_PREV || from == FROM_PAGE_NEXT || from == FROM_PAGE_TAB
    }

    /** The page buttons are redrawn at once, before the next page's data arrives. */
    fun needRefreshPageButton(from: String): Boolean {
        return from == FROM_PAGE_PREV || from == FROM_PAGE_NEXT
    }
}
