/*
 * Sends "ei" reports for widget taps and keeps a comma-joined set of removed smart-widget card ids
 * in MMKV. Each method first checks the intent's extras and does nothing when they don't match. A
 * manual refresh needs from "manual", a tab switch needs type "smart_widget_tab", and a card
 * removal needs the smart widget enabled and type TYPE_REMOVE_CARD. smartWidgetCardOperation is
 * the shared test for removal, and its true result also tells a caller to skip the data refresh.
 */
package com.alletia.meemo.appwidget.util

import android.content.Context
import android.content.Intent
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil

/**
 * Reports of widget taps, and the smart widget's card removal.
 */
object WidgetEventUtil {
    /**
     * Value of the intent's "type" extra that marks a card removal.
     */
    const val TYPE_REMOVE_CARD = "smart_widget_remove"
    private const val KEY_REMOVED_CARDS = "smart_widget_removed_cards"

    /**
     * A null type or a missing "extra" is reported as an empty string.
     */
    fun reportManuRefresh(from: String, type: WidgetInternalType?, intent: Intent?) {
        if (from != "manual") {
            return
        }
        ReportUtil.reportEvent(
            "ei", mapOf(
                "name" to "widget_manual_refresh",
                "type" to (type?.name ?: ""),
                "extra" to (intent?.getStringExtra("extra") ?: "")
            )
        )
    }

    /** A card operation of the smart widget is handled here and asks for no data refresh. */
    fun smartWidgetCardOperation(context: Context, intent: Intent?): Boolean {
        // A null intent gives a null type, so the result is false.
        return WidgetConfigMgr.enableSmartWidget() && intent?.getStringExtra("type") == TYPE_REMOVE_CARD
    }

    /** Remembers the removed card ("id") so the smart widget no longer shows it. */
    fun processSmartWidgetRemoveCardAction(context: Context, intent: Intent?) {
        if (!smartWidgetCardOperation(context, intent)) {
            return
        }
        // Without an "id" extra, nothing is saved or reported.
        val id = intent?.getStringExtra("id") ?: return
        // A missing or empty value becomes an empty set because empty pieces are filtered out. For
        // example, "a,b" plus "c" saves "a,b,c", and adding "a" again leaves it unchanged.
        val removed = MMKVUtil.decodeString(KEY_REMOVED_CARDS, "").orEmpty()
            .split(",").filter { it.isNotEmpty() }.toMutableSet()
        removed.add(id)
        MMKVUtil.encodeString(KEY_REMOVED_CARDS, removed.joinToString(","))
        ReportUtil.reportEvent(
            "ei", mapOf("name" to "widget_card_operation", "scence" to "remove", "id" to id)
        )
    }

    fun reportWidgetTabSwitch(from: String, type: WidgetInternalType?, intent: Intent?, context: Context) {
        if (intent?.getStringExtra("type") != "smart_widget_tab") {
            return
        }
        // A missing "id" extra is reported as the text "null", since toString is called on the
        // nullable value.
        ReportUtil.reportEvent(
            "ei", mapOf(
                "name" to "widget_tab_switch",
                "type" to (type?.name ?: ""),
                "from" to from,
                "id" to intent.getStringExtra("id").toString()
            )
        )
    }
}
