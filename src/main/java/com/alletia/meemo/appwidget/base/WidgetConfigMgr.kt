package com.alletia.meemo.appwidget.base

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.utils.AppConfigs
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.net.CoreNet

import configflag.ConfigFlagReader
import netconfig.NetFlagStore

/**
 * Holds the server-sent widget kv config in memory and persists it per user as JSON in MMKV.
 */
object WidgetConfigMgr {
    const val TAG = "WidgetConfigMgr"

    const val KEY_COMBINE_WIDGET = "combine_widget"

    const val keyWidgetDebugLog = "widgetDebugLog"
    const val keyNewSysLocale = "new_sys_locale"

    const val KEY_ENABLE_WIDGET_AVIF = "widget_avif"
    const val KEY_CONFIG_USE_CACHE = "use_cache"
    const val KEY_ENABLE_SMART_WIDGET = "enable_smart_widget"

    const val KEY_CONFIG_DOUBLE_ALARM = "double_alarm"

    private var configMap: Map<String, String>? = null

    /**
     * The user id in the key keeps each account's cached config separate.
     */
    private fun cacheKey(): String = "widget_config_key_${CoreNet.getInstance().getUserId()}"

    // 内存配置为空时从 MMKV 缓存的 json 中恢复
    private fun readCache(): Map<String, String>? {
        val type = object : TypeToken<Map<String, String>>() {}.type
        val cached = configMap
        // An empty map counts as not loaded, so it is reread from MMKV. A parse error is logged
        // and leaves configMap as it was.
        if (cached == null || cached.isEmpty()) {
            try {
                val jsonStr = MMKVUtil.decodeString(cacheKey(), "")
                configMap = Gson().fromJson<Map<String, String>>(jsonStr, type)
                return configMap
            } catch (e: Throwable) {
                TLog.e(TAG, "readCache fromJson e:$e")
            }
        }
        return configMap
    }

    /**
     * Shares this object's lock with saveCnf, so loading through readCache never interleaves with
     * a save.
     */
    @Synchronized
    fun get(key: String): String? {
        val cached = configMap
        return if (cached != null && cached.isNotEmpty()) {
            cached[key]
        } else {
            val map = readCache()
            configMap = map
            map?.get(key)
        }
    }

    @Synchronized
    fun saveCnf(kv: Map<String, String>) {
        try {
            if (kv.isEmpty()) {
                // 跳过空 kv, 以免覆盖已缓存的配置.
                TLog.e(TAG, "kv is empty, skip saveCnf to avoid wiping existing config")
                return
            }
            // Memory is updated first. If a later step throws, the error is only printed and the
            // new values stay in memory while the persisted or synced state may lag.
            this.configMap = kv
            val jsonStr = Gson().toJson(kv)
            TLog.d(TAG, "saveCnf jsonStr:$jsonStr")
            MMKVUtil.encodeString(cacheKey(), jsonStr)
            NetFlagStore.syncFlag("proto_quic", kv)
            NetFlagStore.syncFlag("fallback_cronet", kv)
            NetFlagStore.syncFlag("cronet_0_rtt_st", kv)
            NetFlagStore.syncFlag("cronet_init_report", kv)
            NetFlagStore.syncFlag("cronet_perf_report", kv)
            NetFlagStore.syncFlag("report_append_context", kv)
            ConfigFlagReader.update(AppConfigs.getContext(), kv)
            // Runs after configMap is assigned because it reads the new kv from it.
            saveDebugFlags()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun saveDebugFlags() {
        MMKVUtil.encodeBool(keyWidgetDebugLog, AppConfigs.parseBool(configMap?.get(keyWidgetDebugLog)))
        MMKVUtil.encodeBool(keyNewSysLocale, AppConfigs.parseBool(configMap?.get(keyNewSysLocale)))
    }

    fun syncTLogIfConfig() {
        // Flushing only happens when sync_log is sent as true. An absent key means no flush.
        if (optBool("sync_log", false)) {
            TLog.appenderFlush(true)
        }
    }

    fun useSvrTab(): Boolean {
        return optBool("use_svr_tab", true)
    }

    fun friendWidgetLayoutLtr(): Boolean {
        return optBool("friend_widget_left_to_right", false)
    }

    fun delaySaveWidgetConfig(): Boolean {
        return optBool("delay_save_widget_config", true)
    }
    fun combineWidget(): Boolean {
        // 当前放置的是对战记录且允许安装合并请求时, 也按合并态处理; 智能 Widget 开启时不合并.
        val curWidgetType = MMKVUtil.decodeInt("cur_widget", WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
        val isCurrentRecord = curWidgetType == WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD.ordinal
        val widgetShouldCombine = AppWidgetHelper.enableInstallCombineReq() && isCurrentRecord

        val combineEnabledByServer = optBool(KEY_COMBINE_WIDGET, false) || widgetShouldCombine
        // Smart widget mode overrides both the server flag and the battle-record case.
        return combineEnabledByServer && !enableSmartWidget()
    }

    /**
     * 是否启用智能 Widget.
     * 优先读服务端 kv 'enable_smart_widget'; 若 kv 未下发 (读空), 兜底读 PB 配置 'enable_smart_widget'.
     */
    fun enableSmartWidget(): Boolean {
        val kvVal = optBoolOrNull(KEY_ENABLE_SMART_WIDGET)
        if (kvVal != null) return kvVal
        var pbVal = false
        try {
            // A PB read error is logged and the result stays false.
            pbVal = PBConfigMgr.getInstance().getBool("enable_smart_widget", false)
        } catch (e: Throwable) {
            TLog.e(TAG, "enableSmartWidget read pb config err:$e")
        }
        TLog.i(TAG, "enableSmartWidget: widget kv absent, fallback to pb config=$pbVal")
        return pbVal
    }

    fun optBool(key: String, default: Boolean): Boolean {
        return optBoolOrNull(key) ?: default
    }

    /**
     * 可空三态: 返回 null 表示该 key 未下发 (或读取出错), 调用方可区分 key absent vs key=false.
     */
    fun optBoolOrNull(key: String): Boolean? {
        try {
            val strVal = get(key) ?: return null
            // Matching is exact and case-sensitive. Only "1" and "true" are true, so "TRUE" or
            // "yes" read as false, not as absent.
            return strVal == "1" || strVal == "true"
        } catch (e: Throwable) {
            TLog.e(TAG, "optBoolOrNull e:$e")
            return null
        }
    }

    fun optInt(key: String, default: Int): Int {
        try {
            val strVal = get(key)
            // A non-numeric value such as "1.5" throws, is caught, and returns default.
            return strVal?.toInt() ?: default
        } catch (e: Throwable) {
            TLog.e(TAG, "optInt e:$e")
            return default
        }
    }

    fun optLong(key: String, default: Long): Long {
        try {
            val strVal = get(key)
            // As with optInt, a value like "9e3" is not a Long and yields default.
            return strVal?.toLong() ?: default
        } catch (e: Throwable) {
            TLog.e(TAG, "optLong e:$e")
            return default
        }
    }

    fun optString(key: String, default: String): String {
        try {
            return get(key) ?: default
        } catch (e: Throwable) {
            TLog.e(TAG, "optString e:$e")
            return default
        }
    }
}
