/*
 * Provides an abstract AppWidgetProvider base that turns widget broadcasts into RemoteViews for
 * each widget id. onReceive stores the context and intent in fields before the framework
 * dispatches to onUpdate, so the update code reads its extras from the current broadcast. onUpdate
 * first tries a Lua script when the patch config enables it, and falls back to handleUpdate if the
 * script fails. handleUpdate works through each id: it picks incoming or local fallback content,
 * decides whether to request server data or show a loading state, deserializes through the
 * subclass, and hands the views to onBindRemoteViewEvent. widgetReply is shared state, written per
 * id or by Lua through setWidgetReplyFromLua, and saved after onUpdate when delayed saving is
 * configured.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.SparseArray
import android.widget.RemoteViews

import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.base.WidgetReportExtras
import com.alletia.meemo.appwidget.dynamic.WidgetPatchConfig
import com.alletia.meemo.appwidget.smartwidget.ACCompanyWidgetReqService
import com.alletia.meemo.appwidget.util.PageUtil
import com.alletia.meemo.appwidget.util.WidgetInstallHelper
import com.alletia.meemo.utils.AppVersionProvider
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil
import lua.LuaScriptEngine
import errorreport.ErrorReporter

import java.util.HashMap

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua

import kotlin.math.abs

/**
 * T is the reply model that the subclass deserializes content into; subclasses also supply the
 * type identifiers, fallback content, the views and the binding step.
 */
abstract class BaseAppWidget<T : BaseWidgetReply> : AppWidgetProvider() {
    companion object {
        const val TAG = "BaseAppWidget"
        const val IS_REFRESH_ACTION = "is_refresh_action"
        const val EXTRA_ITEM_UID = "uid"
        const val EXTRA_ITEM_POSITION = "item_pos"
        const val FROM_WIDGET_UPDATE_DATA_EVENT = "update_widget_data"
        const val WIDGET_REPLY_DATA = "reply_data"
        const val APP_WIDGET_INSTALL_KEY_SUFFIX = "_install_time"
        const val APP_WIDGET_INSTALL_VERSION_KEY_SUFFIX = "_install_version"
        /**
         * Milliseconds: 60000. It is the staleness limit for the last successful request, and
         * onEnabled reports 30 of them, 1800000, as the duration.
         */
        const val ONE_MINUTE = 1000 * 60
        /**
         * 10000 ms is the shortest gap allowed between two handled system update events for the
         * same widget id.
         */
        const val TEN_SEC = 1000 * 10

        // Android makes a new receiver for each broadcast, so the times are kept per process.
        private val lastUpdateTimes = SparseArray<Long>()
    }

    /**
     * Set in onReceive and null until then; handleUpdate and the Lua path read the intent extras
     * from here, not from a parameter.
     */
    protected var context: Context? = null
    var intent: Intent? = null
    /**
     * Overwritten for each id in handleUpdate, so after the loop it holds the last id's reply;
     * that value is what onUpdate's finally block saves.
     */
    protected var widgetReply: T? = null

    abstract fun getWidgetType(): WidgetCommonType.WidgetType
    abstract fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType

    abstract fun getWidgetTypeStr(): String

    abstract fun getCacheRsp(appWidgetId: Int): String
    /**
     * Receives whatever content handleUpdate settled on, which can be null or empty; anything it
     * throws is caught and turns the reply into null.
     */
    abstract fun deserializeReply(str: String?): T?
    abstract fun getRemoteViews(
        context: Context,
        isNotLogin: Boolean,
        cur: Int,
        widgetReply: T?,
        showLoadingStatus: Boolean,
        from: String?
    ): RemoteViews

    /**
     * Called during a system update when the last successful request is over a minute old or no
     * local content is available.
     */
    abstract fun onSystemUpdateReq(cur: Int)

    /**
     * Returns local content to show for widget id cur; handleUpdate can call it twice for one id,
     * once for system events and again if the result is still blank.
     */
    abstract fun fallbackDefaultContent(
        content: String?,
        cur: Int,
        from: String?
    ): String?

    abstract fun onBindRemoteViewEvent(
        isNotLogin: Boolean, showLoadingStatus: Boolean, views: RemoteViews, context: Context,
        appWidgetId: Int, isNetError: Boolean, from: String?
    )


    /**
     * The fields are set before super.onReceive because super dispatches to onUpdate, onEnabled
     * and the other callbacks. Any throwable is reported as an "ei" event; a null message becomes
     * the text "null" through string concatenation.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        this.intent = intent
        this.context = context
        try {
            super.onReceive(context, intent)
        } catch (e: Throwable) {
            e.printStackTrace()
            ErrorReporter.report(TAG, e)
            val params: MutableMap<String, String> = HashMap()
            params["name"] = "onreceiver_error"
            params["extra"] = "" + e.message
            ReportUtil.reportEvent("ei", params)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        try {
            // The Lua path counts only when the script loads and its onUpdate reports true; every
            // other outcome logs a warning and runs the native path.
            if (WidgetPatchConfig.enableBaseAppWidgetLua()) {
                val luaSuccess = tryOnUpdateWithLua(context, appWidgetManager, appWidgetIds)
                if (luaSuccess) {
                    return
                }
                TLog.w(TAG, getWidgetTypeStr() + " Lua onUpdate failed, fallback to native")
            }
            handleUpdate(context, appWidgetIds)
        } catch (e: Throwable) {
            e.printStackTrace()
            ErrorReporter.report("BaseAppWidget_onUpdate", e)
        } finally {
            // The finally block runs after the Lua path, the native path or an exception, so
            // whichever reply was last set is the one saved.
            if (WidgetConfigMgr.delaySaveWidgetConfig()) {
                WidgetConfigSaver.saveReply(context, widgetReply)
            }
        }
    }

    /**
     * Lua 动态化模式下尝试执行 onUpdate
     */
    private fun tryOnUpdateWithLua(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ): Boolean {
        // A missing or unloadable script makes this return false, and onUpdate then falls back to
        // handleUpdate.
        val script = LuaScriptEngine.loadScript(context, "widget/base_app_widget_update.lua")
            ?: return false
        // The script gets the provider itself, so it can call setWidgetReplyFromLua. It also gets
        // the intent, or NIL when there is none, and the same lastUpdateTimes array, so it shares
        // the throttle state with the native path.
        val luaArgs = LuaValue.varargsOf(
            arrayOf(
                CoerceJavaToLua.coerce(this@BaseAppWidget),
                CoerceJavaToLua.coerce(context),
                CoerceJavaToLua.coerce(appWidgetManager),
                CoerceJavaToLua.coerce(appWidgetIds),
                intent?.let { CoerceJavaToLua.coerce(it) } ?: LuaValue.NIL,
                CoerceJavaToLua.coerce(lastUpdateTimes)
            )
        )
        // A null result from callFunction is treated as failure.
        val result = LuaScriptEngine.callFunction(
            script, "onUpdate", "getRemoteViews_base",
            luaArgs, "widget/base_app_widget_update.lua"
        ) { v -> v.arg1().toboolean() } ?: return false
        val success = result.arg1().toboolean()
        TLog.d(TAG, getWidgetTypeStr() + " Lua onUpdate executed, result: ${success}")
        return success
    }

    /**
     * 核心更新逻辑：未启用 Lua 或 Lua 执行失败时调用
     */
    private fun handleUpdate(context: Context, appWidgetIds: IntArray) {
        val isNetDisConnected = AppWidgetHelper.isNetworkDisConnected(context)
        val contentCache: String? = intent?.getStringExtra(WIDGET_REPLY_DATA)
        val from = intent?.getStringExtra("from")
        val reqAction = intent?.action
        // Ids are registered with the helper only for broadcasts that carry no "from" extra;
        // onDeleted removes them again.
        if(from == null){
            AppWidgetHelper.addAppWidgetIds(appWidgetIds)
        }
        // Only a framework ACTION_APPWIDGET_UPDATE without a "from" extra counts as a system
        // update; broadcasts the app sends itself set "from".
        val isSystemUpdateEvent =
            (reqAction == AppWidgetManager.ACTION_APPWIDGET_UPDATE && from == null)
        // A manual refresh needs both from == "manual" and the IS_REFRESH_ACTION extra set to
        // true.
        val isManualRefreshAction = from == "manual" &&
                intent?.getBooleanExtra(IS_REFRESH_ACTION, false) == true
        val isFromNet =
            intent?.getStringExtra("sub_type") == "net_req"
        TLog.i(
            TAG, "${getWidgetInternalType()} ${this::class.java.simpleName} " +
                    "intent: ${intent?.action}  from:$from systemUpdate:$isSystemUpdateEvent " +
                    " appWidgetIds:${appWidgetIds.contentToString()} isManualRefreshAction:$isManualRefreshAction" +
                    "  inComingContent len: ${contentCache?.length ?: 0} isFromNet:${isFromNet}"
        )
        if (isSystemUpdateEvent) {
            // 启动 Alarm
            WidgetAlarmMgr.startRegisterJob(context)
        }
        for (widgetId in appWidgetIds) {
            var fixContent = contentCache
            if (isSystemUpdateEvent) {
                val skipRedundantEvent =
                    WidgetConfigMgr.optBool("skip_redundant_sys_event", true)
                // The default of 0 makes the first event for an id pass the gap check. abs also
                // keeps a clock moved backwards inside the window. Example: last at 100000, now
                // 105000, gap 5000 < 10000, so the id is skipped.
                val lastTime = lastUpdateTimes[widgetId, 0L]
                if (skipRedundantEvent) {
                    // 再次检查本地保存的上次请求时间，避免过于频繁请求接口
                    if (abs(System.currentTimeMillis() - lastTime) < TEN_SEC) {
                        TLog.e(
                            TAG,
                            getWidgetInternalType()
                                .toString() + " too frequent system event, skip update. last update time " + DateFormatter.timeOnly(
                                lastTime
                            )
                        )
                        // Only this id is skipped; the ids after it are still redrawn.
                        continue
                    }
                }
                // 逻辑：获取本地数据来填充
                fixContent = fallbackDefaultContent(
                    contentCache, widgetId, from
                )
                val lastSuccessRequestTime: Long = WidgetAlarmMgr.getLastSucReqTime(
                    getWidgetInternalType(),
                    widgetId
                )
                // Example: a last success 30000 ms ago is not stale, so with non-empty local
                // content no server request is made; a last success of 0 is always stale.
                val cacheStale =
                    abs(System.currentTimeMillis() - lastSuccessRequestTime) > ONE_MINUTE
                TLog.w(
                    TAG,
                    "${getWidgetTypeStr()} ${this::class.java.simpleName} system update event, cache stale:$cacheStale fixContent len:${fixContent?.length}"
                )
                if (cacheStale || fixContent == null || fixContent.isEmpty()) {
                    // use server data if true
                    onSystemUpdateReq(widgetId)
                }
                // The time is recorded even when no request was made, so any system event for this
                // id in the next ten seconds is skipped.
                lastUpdateTimes.put(widgetId, System.currentTimeMillis())
            }
            // Blank text such as spaces also triggers the fallback. After this, loading is shown
            // only if content is still empty, the event is a manual refresh or a system update,
            // and "from" is not a page action. Example: a manual refresh whose fallback is empty
            // shows loading.
            if (fixContent == null || fixContent.isBlank()) {
                fixContent = fallbackDefaultContent(
                    fixContent, widgetId, from
                )
            }
            // 无内容且为手动刷新或系统更新（非页面跳转）时显示加载状态
            val showLoadingStatus = !(fixContent != null && fixContent.isNotEmpty() ||
                    !isManualRefreshAction && !isSystemUpdateEvent ||
                    PageUtil.isPageAction(from ?: ""))
            try {
                // If deserialization throws, the reply is null, not the previous id's.
                this.widgetReply = deserializeReply(fixContent)
            } catch (e: Throwable) {
                this.widgetReply = null
                TLog.e(TAG, getWidgetTypeStr(), e)
                e.printStackTrace()
            }
            // noAuth is passed to the views as isNotLogin, and it holds only when no reply could
            // be built and there is no SNS info.
            val noAuth =
                (widgetReply == null) && AuthUtil.getSnsInfo().isNullOrEmpty()
            // An offline device with a usable cached reply is not treated as a network error; the
            // cached content is shown instead.
            val isNetError = isNetDisConnected && widgetReply == null
            TLog.i(
                TAG,
                "${getWidgetInternalType()} onUpdate " +
                        " isNetError:${isNetError}" +
                        " noConnection:${isNetDisConnected}" +
                        " noAuth:$noAuth" +
                        " showLoadingStatus:$showLoadingStatus" +
                        " widgetReply null:${widgetReply == null}"
            )
            // The full content is logged only in env 0, because it can be long.
            if (UserMgr.getInstance().env == 0) {
                TLog.d(
                    TAG,
                    getWidgetTypeStr() + " " + appWidgetIds.contentToString() + " cur:" + widgetId + " manual refresh " + isManualRefreshAction
                            + " debug fixContent: " + fixContent
                )
            }
            if (showLoadingStatus) {
                WidgetAlarmMgr.startRegisterJob(context)
            }
            // getRemoteViews runs first with the same noAuth, loading and from values, and the
            // result goes to the subclass's bind step for this id.
            onBindRemoteViewEvent(
                noAuth,
                showLoadingStatus,
                getRemoteViews(
                    context,
                    noAuth,
                    widgetId,
                    this.widgetReply,
                    showLoadingStatus,
                    from
                ),
                context,
                widgetId,
                isNetError, from
            )
        }
    }

    /**
     * Undoes the registration that handleUpdate performs for broadcasts without "from".
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        AppWidgetHelper.removeAppWidgetIds(appWidgetIds)
    }


    /**
     * The install version is read before clearInstallInfo wipes it, so the widget_delete report
     * still holds it as JSON in long_str beside the app version.
     */
    override fun onDisabled(context: Context) {
        try {
            TLog.i(TAG, getWidgetTypeStr() + " onDisabled " + getWidgetTypeStr())
            UserMgr.getInstance().widgetType = AppWidgetHelper.getInstalledWidgetTypes(context)
            val params = mutableMapOf<String, Any?>()
            params["gameInstallVersion"] = AppVersionProvider.getVersion()
            params["widgetInstallVersion"] =
                WidgetInstallHelper.getInstallVersion(getWidgetInternalType())
            val str =
                Gson().toJson(params)
            val param: MutableMap<String, String> = HashMap()
            param["name"] = "widget_delete"
            param["type"] = getWidgetTypeStr()
            param["code"] = "${AppWidgetHelper.getInstalledWidgetTypes(context)}"
            param["extra"] = WidgetReportExtras.getExtra(getWidgetInternalType())
            param["long_str"] = str
            // The size field is added only when smart widgets are enabled.
            if (WidgetConfigMgr.enableSmartWidget()) {
                param["size"] = "${ACCompanyWidgetReqService.getCurrentWidgetType().name}"
            }
            ReportUtil.reportEvent("ei", param)
            WidgetInstallHelper.clearInstallInfo(getWidgetInternalType())
            WidgetReportExtras.setExtra(getWidgetInternalType(), "")
            // Alarm work is cancelled only when no widget of any type remains and
            // keep_alarm_on_delete is not set; it defaults to false.
            if (!AppWidgetHelper.hasAddedWidget(context) &&
                !WidgetConfigMgr.optBool("keep_alarm_on_delete", false)
            ) {
                WidgetAlarmMgr.cancelAllWork(context)
                TLog.i(
                    TAG,
                    "${getWidgetInternalType()} all widgets were removed, will clear alarm"
                )
            } else {
                TLog.i(
                    TAG, "${getWidgetInternalType()} install widget type:" +
                            "${UserMgr.getInstance().widgetType}"
                )
            }
        } catch (e: Throwable) {
            TLog.e(TAG, getWidgetTypeStr(), e)
            ErrorReporter.report("BaseAppWidget_onDisabled", e)
        }
    }

    /**
     * Alarm registration starts on every enable. widget_add is reported only when an install was
     * recorded, with extra "true" when the install info has a positive reqInstallTs.
     */
    override fun onEnabled(context: Context) {
        try {
            val widgetTypeStr = getWidgetTypeStr()
            UserMgr.getInstance().widgetType = AppWidgetHelper.getInstalledWidgetTypes(context)
            WidgetAlarmMgr.startRegisterJob(context)
            if (WidgetInstallHelper.isInstallRecorded(getWidgetInternalType())) {
                val installInfo =
                    WidgetInstallHelper.getInstallInfo(getWidgetType())
                val version = AppVersionProvider.getVersion()
                val report = HashMap<String, String>()
                report["name"] = "widget_add"
                report["type"] = widgetTypeStr
                report["duration"] = "${30 * ONE_MINUTE}"
                report["extra"] = "${installInfo != null && installInfo.reqInstallTs > 0}"
                report["long_str"] = version
                report["scence"] = "${installInfo?.scene}"
                ReportUtil.reportEvent("ei", report)
                TLog.i(
                    TAG,
                    "${getWidgetInternalType()} onEnabled installScene:${installInfo?.scene} "
                )
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "", e)
            ErrorReporter.report("BaseAppWidget_onEnabled", e)
        }
    }

    /**
     * Lua 模式下由 Lua 设置 widgetReply
     */
    @JvmName("setWidgetReplyFromLua")
    fun setWidgetReplyFromLua(reply: Any?) {
        // On the Lua path this is how the reply gets into widgetReply, and from there onUpdate's
        // finally block saves it.
        @Suppress("UNCHECKED_CAST")
        this.widgetReply = reply as? T
    }
}
