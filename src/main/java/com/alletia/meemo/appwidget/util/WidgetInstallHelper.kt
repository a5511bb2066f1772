/*
 * Records in MMKV that the app asked to install a widget. For each public WidgetType it stores the
 * request time and scene. For each internal type it stores the install time and app version under
 * AppWidgetHelper's keys. getInstallInfo reads the request back by public type, while
 * getInstallVersion, isInstallRecorded and clearInstallInfo work by internal type, so callers map
 * between the two. Install events are logged as "ei" reports, with the type number sent as text.
 */
package com.alletia.meemo.appwidget.util

import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.utils.AppVersionProvider
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil

/**
 * Bookkeeping of widget installs started from the app, so the provider can report them when placed.
 */
object WidgetInstallHelper {
    const val SCENE_GUIDE = "guide"

    /**
     * reqInstallTs is the request time in ms. scene is the saved scene, or "" when none was saved.
     */
    class InstallInfo(val reqInstallTs: Long, val scene: String?)

    fun reportInstallEvent(name: String, dartWidgetType: Int) {
        ReportUtil.reportEvent("ei", mapOf("name" to name, "type" to dartWidgetType.toString()))
    }

    /** Records an install request of type (the small friend widget when isSmall). */
    fun setInstallingWidget(type: WidgetType, isSmall: Boolean) {
        // One timestamp is written both to the request key and to the install-time key, so the two
        // match.
        val now = System.currentTimeMillis()
        MMKVUtil.encodeLong("${type.name}_req_install_ts", now)
        // Every request is tagged with the guide scene; no other scene is written here.
        MMKVUtil.encodeString("${type.name}_install_scene", SCENE_GUIDE)
        // Covers every WidgetType with no else branch, so a new enum value fails to compile until
        // it gets a branch. TYPE_FRIEND picks 2x2 or 4x2 by isSmall, and the PK placeholder counts
        // as PK.
        val internalType = when (type) {
            WidgetType.TYPE_FRIEND -> if (isSmall) WidgetInternalType.TYPE_FRIEND_2x2 else WidgetInternalType.TYPE_FRIEND_4x2
            WidgetType.TYPE_FRIEND_SMALL -> WidgetInternalType.TYPE_FRIEND_2x2
            WidgetType.TYPE_PK, WidgetType.PK_HOMESTEAD_PLACEHOLDER -> WidgetInternalType.TYPE_PK
            WidgetType.TYPE_BATTLE_RECORD -> WidgetInternalType.TYPE_BATTLE_RECORD
            WidgetType.TYPE_COMMERCIAL -> WidgetInternalType.TYPE_COMMERCIAL
            WidgetType.TYPE_ACTIVITY -> WidgetInternalType.TYPE_ACTIVITY
        }
        MMKVUtil.encodeLong(AppWidgetHelper.getWidgetInstallTimeKey(internalType), now)
        MMKVUtil.encodeString(AppWidgetHelper.getWidgetInstallVersionKey(internalType), AppVersionProvider.getVersion())
    }

    fun getInstallVersion(type: WidgetInternalType): String {
        return MMKVUtil.decodeString(AppWidgetHelper.getWidgetInstallVersionKey(type), "") ?: ""
    }

    fun clearInstallInfo(type: WidgetInternalType) {
        // Zero and an empty version undo setInstallingWidget's writes for this internal type. The
        // request time and scene keys are left as they are.
        MMKVUtil.encodeLong(AppWidgetHelper.getWidgetInstallTimeKey(type), 0L)
        MMKVUtil.encodeString(AppWidgetHelper.getWidgetInstallVersionKey(type), "")
    }

    fun isInstallRecorded(type: WidgetInternalType): Boolean {
        return AppWidgetHelper.getWidgetInstallTime(type) > 0
    }

    fun getInstallInfo(type: WidgetType): InstallInfo? {
        val ts = MMKVUtil.decodeLong("${type.name}_req_install_ts", 0L)
        // Zero is the default for a type never requested, so it means there is no request.
        if (ts <= 0) {
            return null
        }
        return InstallInfo(ts, MMKVUtil.decodeString("${type.name}_install_scene", ""))
    }
}
