package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.AppConfigs
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.iswitch.SwitchBit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import configflag.ConfigFlagReader

/**
 * The server's (PB) config: kv pairs plus a word of switch bits, kept in MMKV.
 */
class PBConfigMgr private constructor() {
    @Volatile
    private var kv: Map<String, String>? = null

    private fun config(): Map<String, String> {
        kv?.let { return it }
        val json = MMKVUtil.decodeString(KEY_PB_CONFIG, "")
        val map: Map<String, String> = if (json.isNullOrEmpty()) emptyMap() else
            Gson().fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
        kv = map
        return map
    }

    /** Stores a config the server sent; install_combine_req also goes to the cross-process flags. */
    fun save(config: Map<String, String>) {
        kv = config
        MMKVUtil.encodeString(KEY_PB_CONFIG, Gson().toJson(config))
        ConfigFlagReader.setFlag(
            AppConfigs.getContext(), "install_combine_req", AppConfigs.parseBool(config["install_combine_req"])
        )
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
