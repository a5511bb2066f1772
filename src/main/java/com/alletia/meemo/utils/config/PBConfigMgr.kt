package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.AppConfigs
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.iswitch.SwitchBit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The server's (PB) config: kv pairs plus a word of switch bits, as the game's config writer keeps
 * it in MMKV; read afresh each time.
 */
class PBConfigMgr private constructor() {
    private fun config(): Map<String, String> {
        val json = MMKVUtil.decodeString(KEY_PB_CONFIG, "")
        return if (json.isNullOrEmpty()) emptyMap() else
            Gson().fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
    }

    fun getBool(key: String, default: Boolean): Boolean {
        val value = config()[key] ?: return default
        return AppConfigs.parseBool(value)
    }

    fun isSwitchOn(bit: SwitchBit): Boolean {
        val bits = config()["switch_bits"]?.toLongOrNull() ?: 0L
        return bits and (1L shl bit.bit) != 0L
    }

    companion object {
        private const val KEY_PB_CONFIG = "pb_config"
        private val instance = PBConfigMgr()

        @JvmStatic
        fun getInstance(): PBConfigMgr = instance
    }
}
