package com.alletia.flutter.utils

import android.content.Context
import com.alletia.meemo.utils.MMKVUtil

/**
 * The game's stored login (SNS) info; an empty string after logout means "not logged in".
 */
object AuthUtil {
    private const val KEY_GAME_INFO = "game_sns_info"

    @JvmStatic
    fun getSnsInfo(): String? {
        return MMKVUtil.decodeString(KEY_GAME_INFO, "")
    }

    @JvmStatic
    fun saveGameInfo(context: Context, info: String) {
        MMKVUtil.encodeString(KEY_GAME_INFO, info)
    }
}
