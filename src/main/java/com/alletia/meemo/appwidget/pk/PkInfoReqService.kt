package com.alletia.meemo.appwidget.pk

import com.alletia.meemo.utils.MMKVUtil

/**
 * The PK players each PK widget shows; a first entry "FOR_POPULARITY_PK" marks popularity mode.
 */
object PkInfoReqService {
    private fun key(widgetId: Int) = "pk_player_info_$widgetId"

    fun getPKPlayerInfo(widgetId: Int): List<String>? {
        val value = MMKVUtil.decodeString(key(widgetId), "")
        return if (value.isNullOrEmpty()) null else value.split("\n")
    }

    fun savePKPlayerInfo(widgetId: Int, players: List<String>?) {
        MMKVUtil.encodeString(key(widgetId), players?.joinToString("\n") ?: "")
    }
}
