/*
 * Handles widget user-action broadcasts by first offering them to a downloadable Lua handler and
 * falling back to native handling when the script is missing, yields no result, or returns false.
 * The native path stops early and cancels scheduled work if no widget is placed, then parses the
 * intent into ReceiverParams. Next it runs side effects: the Lua update check, alarm
 * re-registration and smart-widget jump, remove, page-button and tab-switch handling. These run
 * before any skip check, so they happen even when the refresh is later skipped. Otherwise it picks
 * a manual, pagination, wake-lock or service-based refresh.
 */
package com.alletia.meemo.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.combine.CombineWidgetHelper
import com.alletia.meemo.appwidget.commercial.PageableCommercialHelper
import com.alletia.meemo.appwidget.dynamic.LuaScriptDownloader
import com.alletia.meemo.appwidget.dynamic.WidgetPatchConfig
import com.alletia.meemo.appwidget.util.HapticFeedbackHelper
import com.alletia.meemo.appwidget.util.PageUtil
import com.alletia.meemo.appwidget.util.WidgetEventUtil
import com.alletia.meemo.appwidget.util.WidgetReqHelper
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil
import errorreport.ErrorReporter
import lua.LuaScriptEngine
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua

class UserActionReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "UserActionReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (WidgetPatchConfig.enableUserActionLua()) {
            if (tryExecuteLua(context, intent)) {
                return
            }
        }

        TLog.w(TAG, "Lua execution failed or not available, fallback to native logic")
        handleNativeReceive(context, intent)
    }

    // Runs the patchable Lua handler; true means the broadcast was fully handled there.
    private fun tryExecuteLua(context: Context, intent: Intent?): Boolean {
        // A missing or unloadable script yields null here, which sends the broadcast to the native
        // path.
        val script = LuaScriptEngine.loadScript(
            context,
            "receiver/user_action_receiver.lua",
        ) ?: return false

        val args = LuaValue.varargsOf(
            arrayOf(
                CoerceJavaToLua.coerce(context),
                intent?.let { CoerceJavaToLua.coerce(it) } ?: LuaValue.NIL
            )
        )

        // Context and intent are passed as coerced Java objects, with Lua nil standing in for a
        // null intent.
        val result = LuaScriptEngine.callFunction(
            script,
            "onReceive",
            "onReceive",
            args,
            "receiver/user_action_receiver.lua",
        ) { varargs -> varargs.arg1().toboolean() }

        if (result != null) {
            // Lua truthiness applies: only nil and false count as false, so a script returning 0
            // or a string still counts as handled.
            val success = result.arg1().toboolean()
            TLog.d(TAG, "Lua onReceive executed, result: $success")
            return success
        }

        return false
    }

    private fun handleNativeReceive(context: Context, intent: Intent?) {
        try {
            // With no widget on the home screen, all scheduled work is cancelled and nothing else,
            // including side effects, runs.
            if (!AppWidgetHelper.hasAddedWidget(context)) {
                TLog.d(TAG, "app widget was not installed, cancel alarm")
                WidgetAlarmMgr.cancelAllWork(context)
                return
            }

            val params = parseParams(intent)
            val tabChanged = CombineWidgetHelper.isTabChanged(intent)

            TLog.i(
                TAG,
                "action:${params.action} from:${params.from} manual:${params.isManual()} " +
                        "type:${params.type} switchType:${params.switchType} " +
                        "widgetId:${params.widgetId} " +
                        "widgetType:${params.widgetType} tabChanged:$tabChanged"
            )

            // Side effects run before the skip checks on purpose of order: they still happen when
            // shouldSkipRefresh returns true.
            updateLuaAndAlarm(context, params)
            handleSmartWidget(context, intent, params)

            if (shouldSkipRefresh(context, intent, params, tabChanged)) {
                return
            }

            WidgetEventUtil.reportManuRefresh(params.from, params.widgetType, intent)
            dispatchRefresh(context, params)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "onReceive e: ${e.message}")
            ErrorReporter.report(TAG, e)
        }
    }

    private fun shouldSkipRefresh(
        context: Context,
        intent: Intent?,
        params: ReceiverParams,
        tabChanged: Boolean,
    ): Boolean {
        // Checks run in order and the first match wins; a combine paging widget refreshes only
        // when its tab actually changed.
        if (CombineWidgetHelper.isCombinePagingWidget(params.from, params.widgetType) && !tabChanged) {
            TLog.i(TAG, "${params.widgetType} combine widget tab not changed, skip refresh")
            return true
        }
        if (WidgetEventUtil.smartWidgetCardOperation(context, intent)) {
            TLog.i(TAG, "${params.widgetType} smart widget card operation, skip refresh")
            return true
        }
        // Commercial paging is treated as a local page flip: the user gets haptic feedback but no
        // data request.
        if (PageableCommercialHelper.isCommercialPageAction(params.from, params.widgetType)) {
            TLog.d(TAG, "${params.widgetType} commercial page action, skip refresh")
            HapticFeedbackHelper.performHapticFeedback(context)
            return true
        }

        return false
    }

    private fun dispatchRefresh(context: Context, params: ReceiverParams) {
        // Even a manual broadcast is dropped here unless its action is one of the refresh actions
        // or `from` is a page action.
        if (!params.shouldRefresh()) {
            TLog.d(TAG, "action:${params.action} skip refresh")
            return
        }

        // Manual wins over pagination; for example action refresh_data with from "manual" goes to
        // manualRefresh with source "manual".
        if (params.isManual()) {
            WidgetReqHelper.manualRefresh(
                context,
                params.widgetType,
                params.widgetId,
                params.source,
                params.extraInfo
            )
            return
        }

        if (PageUtil.isPageAction(params.from)) {
            WidgetReqHelper.paginationRefresh(
                context,
                params.widgetType,
                params.widgetId,
                params.source,
                params.extraInfo,
            )
            return
        }

        // The wake-lock path receives the raw `from`, while the service path receives the derived
        // source.
        if (params.shouldAcquireWakeLock()) {
            WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(context, params.from, params.extraInfo)
        } else {
            GameDataReqService.doRequestData(context, Intent("com.alletia.meemo.refresh_data").apply {
                putExtras(params.extraInfo)
                // Set after putExtras, so this overrides any "from" already present in the extras.
                putExtra("from", params.source)
            })
        }
    }

    private fun updateLuaAndAlarm(context: Context, params: ReceiverParams) {
        if (WidgetPatchConfig.enableLuaScriptUpdate()) {
            LuaScriptDownloader.checkAndUpdate(context)
        }

        // Only broadcasts whose `from` is "alarm" re-register the alarm job; the alarm action
        // itself does not trigger this.
        if (!params.isAlarm()) {
            return
        }
        WidgetAlarmMgr.startRegisterJob(context)
    }

    private fun handleSmartWidget(context: Context, intent: Intent?, params: ReceiverParams) {
        if (WidgetConfigMgr.enableSmartWidget() && params.type == "smart_widget_jump") {
            HapticFeedbackHelper.performHapticFeedback(context)
            val id = intent?.getStringExtra("id")
            TLog.i(TAG, "smart jump, save widget type, url:${intent?.dataString} $id")
            // Stores the ordinal, falling back to TYPE_FRIEND_4x2 when the intent's widget type
            // could not be resolved.
            MMKVUtil.encodeInt(
                "cur_widget",
                (params.widgetType ?: WidgetInternalType.TYPE_FRIEND_4x2).ordinal
            )

            ReportUtil.reportEvent("ei", hashMapOf<String, String>().apply {
                this["name"] = "widget_card_operation"
                this["scence"] = "switch"
                // A missing "id" extra is reported as the string "null".
                this["id"] = id.toString()
            })
        }

        // Runs for every broadcast, whether or not smart widgets are enabled.
        WidgetEventUtil.processSmartWidgetRemoveCardAction(context, intent)

        // The page button update needs a resolved widget type and is skipped when it is null.
        if (PageUtil.needRefreshPageButton(params.from) && params.widgetType != null) {
            GameDataReqService.sendUpdateWidgetEvent(
                context, null, params.widgetType, params.widgetId, params.from, true,
                params.extraInfo
            )
        }

        WidgetEventUtil.reportWidgetTabSwitch(params.from, params.widgetType, intent, context)
    }

    private fun parseParams(intent: Intent?): ReceiverParams {
        val action = intent?.action
        val from = intent?.getStringExtra("from") ?: ""
        val widgetType = resolveWidgetType(intent)
        // Both a null intent and a missing extra give -1.
        val widgetId = intent?.getIntExtra("widgetId", -1) ?: -1
        // Without extras an empty Bundle is used, so later putInt and putExtras calls always have
        // a target.
        val extraInfo = intent?.extras ?: Bundle()
        val type = intent?.getStringExtra("type")

        val params = ReceiverParams(action, from, widgetType, widgetId, extraInfo, type)
        // Writes the derived switch type into the bundle later passed to refresh calls; for
        // example, from "manual" stores 3.
        extraInfo.putInt("switch_type", params.switchType)
        return params
    }

    private fun resolveWidgetType(intent: Intent?): WidgetInternalType? {
        // -1 means absent; AppWidgetHelper maps the ordinal and may return null.
        val ordinal = intent?.getIntExtra("widget_type_ordinal", -1) ?: -1
        return AppWidgetHelper.getWidgetType(ordinal)
    }

    /**
     * Immutable snapshot of one broadcast; every derived value below is recomputed from these
     * fields on each access.
     */
    private data class ReceiverParams(
        val action: String?,
        val from: String,
        val widgetType: WidgetInternalType?,
        val widgetId: Int,
        val extraInfo: Bundle,
        val type: String?
    ) {
        /**
         * Order matters: manual is checked first, so from "manual" with the alarm action still
         * gives "manual".
         */
        val source: String
            get() = when {
                isManual() -> "manual"
                action == "com.alletia.meemo.auth_changed" -> "auth_change"
                action == "com.alletia.meemo.alarm_refresh_data" -> "alarm"
                else -> from
            }

        fun shouldRefresh(): Boolean {
            return action == "com.alletia.meemo.refresh_data" ||
                    action == "com.alletia.meemo.alarm_refresh_data" ||
                    action == "com.alletia.meemo.auth_changed" ||
                    PageUtil.isPageAction(from)
        }

        fun shouldAcquireWakeLock(): Boolean {
            // Defaults to true when the config key is missing.
            return WidgetConfigMgr.optBool(
                "widget_req_wakelock",
                true
            )
        }

        /**
         * Manual outranks the type extra; from "manual" with type "smart_widget_jump" gives 3, not
         * 2.
         */
        val switchType: Int
            get() = when {
                isManual() -> 3
                type == "smart_widget_jump" -> 2
                type == "smart_widget_tab" -> 1
                else -> 0
            }

        fun isManual(): Boolean {
            return from == "manual"
        }

        fun isAlarm(): Boolean {
            return from == "alarm"
        }
    }
}
