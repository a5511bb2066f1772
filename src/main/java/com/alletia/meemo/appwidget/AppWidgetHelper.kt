/*
 * Tracks which of this app's home-screen widgets are placed and builds the click, refresh and list
 * bindings they show. It also maps between native widget types, the Dart-side widget type numbers
 * and provider classes, and drives the pin-widget request flow. Placement queries go through
 * AppWidgetManager one provider class at a time, and the results are folded into the appWidgetIds
 * cache or a bit mask. Click targets are PendingIntents that open this app's launch activity, with
 * a jump URI that carries stat parameters in an "extra" JSON query parameter. Pinning sets
 * isPinningAppWidget and type in pinAppWidget, and notifyAddWidgetResult later reads, reports and
 * resets them.
 */
package com.alletia.meemo.appwidget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.WidgetCommonType.DartAppWidgetType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.battle.MeemoBattleWidget
import com.alletia.meemo.appwidget.calendar.MeemoActivityCalendarWidget
import com.alletia.meemo.appwidget.combine.CombineWidgetHelper
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.dialog.WidgetInstallingActivity
import com.alletia.meemo.appwidget.friend.LargeListWidgetService
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.appwidget.pk.PkInfoReqService
import com.alletia.meemo.appwidget.util.WidgetInstallHelper
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.UriParser
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil

import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Random

import hostwidget.HostWidgetChecker
import jsonadapter.MapTypeAdapter
import configflag.ConfigFlagReader

object AppWidgetHelper {

    const val TAG = "AppWidgetHelper"
    /**
     * Flag values are SMALL = 1, LARGE = 2, PK = 8, BATTLE = 16, COMMERCIAL = 32 and LEISURE = 64,
     * so several placed kinds can be OR-ed into one Int without overlap.
     */
    private const val BIT_WIDGET_TYPE_SMALL = 1 shl 0
    const val BIT_WIDGET_TYPE_LARGE = 1 shl 1
    private const val BIT_WIDGET_TYPE_PK = 1 shl 3
    const val BIT_WIDGET_TYPE_BATTLE = 1 shl 4

    // 商业化广告组件
    const val BIT_WIDGET_TYPE_COMMERCIAL = 1 shl 5

    // 日常互动
    const val BIT_WIDGET_TYPE_LEISURE = 1 shl 6

    /**
     * Several of these request codes are offset by a widget id where they are used, so each placed
     * widget gets its own PendingIntent rather than replacing another widget's.
     */
    const val REQ_CODE_REFRESH = 133338
    const val REQ_CODE_LIST_CLICK = 133339
    const val REQ_CODE_LIST_EMPTY_CLICK = 133340
    const val REQ_CODE_FRIEND_WIDGET_OPEN_GAME = 133341
    const val REQ_CODE_NO_AUTH = 133343
    const val REQ_CODE_FRIEND_ACTIVITY = 133344
    /**
     * A fixed request code, so every pin request shares one success-callback PendingIntent, which
     * FLAG_UPDATE_CURRENT refreshes in place.
     */
    private const val PIN_REQ_CODE = 10019

    /**
     * 存储下当前已添加的组件id
     */
    val appWidgetIds: MutableSet<Int> = Collections.synchronizedSet(HashSet())

    /**
     * 存储当前已添加的Widget Class，结合[BIT_WIDGET_TYPE_SMALL]等Bit标志位，判断已安装的组件种类
     */
    private val widgetClasses =
        listOf(
            MeemoAppSmallWidget::class.java,
            MeemoAppLargeWidget::class.java,
            MeemoPopularVSWidget::class.java,
            MeemoBattleWidget::class.java,
            CommercialWidget::class.java
        )


    /**
     * Only adds ids to the synchronized cache; ids are dropped only through removeAppWidgetIds.
     */
    fun addAppWidgetIds(ids: IntArray) {
        appWidgetIds.addAll(ids.toList())
    }

    /**
     * Removes the given ids from the cache; ids that are not present are ignored.
     */
    fun removeAppWidgetIds(ids: IntArray) {
        appWidgetIds.removeAll(ids.toList())
    }

    /**
     * True if any of the five providers in widgetClasses has an instance, or if HostWidgetChecker
     * reports one; the second check runs only when the first finds none.
     */
    fun hasAddedWidget(context: Context): Boolean {
        return hasAddedWidget(context, widgetClasses) ||
            HostWidgetChecker.hasAddedWidget(context)
    }

    /**
     * Checks every class rather than stopping at the first hit, so ids of all placed providers are
     * added to appWidgetIds as a side effect. If AppWidgetManager throws part way through, the
     * result found so far is returned; for example, a hit on the first class followed by a throw
     * on the second still returns true.
     */
    fun hasAddedWidget(
        context: Context,
        classes: List<Class<out AppWidgetProvider>>,
    ): Boolean {
        var hasWidget = false
        try {
            val widgetManager = AppWidgetManager.getInstance(context)
            classes.forEach {
                val currentWidgetId = widgetManager.getAppWidgetIds(
                    ComponentName(
                        context, it
                    )
                )
                if (currentWidgetId.isNotEmpty()) {
                    addAppWidgetIds(currentWidgetId)
                    hasWidget = true
                }
            }
            return hasWidget
        } catch (th: Throwable) {
            th.printStackTrace()
            TLog.e(TAG, "", th)
        }
        return hasWidget
    }

    /**
     * A missing active network (activeNetworkInfo is null) counts as disconnected, as does a
     * network that is present but not connected.
     */
    fun isNetworkDisConnected(context: Context): Boolean {
        val connectivityMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityMgr.activeNetworkInfo
        return networkInfo == null || !networkInfo.isConnected
    }

    /**
     * Returns null rather than an empty array when the provider has no placed instance, so callers
     * can use ?. chains.
     */
    fun getWidgetId(context: Context, clazz: Class<out AppWidgetProvider>): IntArray? {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, clazz))
        return if (ids.isEmpty()) {
            null
        } else {
            ids
        }
    }

    // null表示该组件未添加
    fun getPartialWidgetId(context: Context, clazz: Class<out AppWidgetProvider>): Int? {
        // When several instances of the provider are placed, one of them is picked at random on
        // each call, so repeated calls may return different ids.
        return getWidgetId(context, clazz)?.random()
    }

    /**
     * Returns at most two ids: one random large-widget id first, then one random small-widget id.
     * The result is an empty array when neither kind is placed.
     */
    fun getFriendPartialWidgetIds(context: Context): IntArray {
        val largeIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, MeemoAppLargeWidget::class.java))
        val smallIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, MeemoAppSmallWidget::class.java))
        val ids = mutableListOf<Int>()
        if (largeIds.isNotEmpty()) {
            ids.add(largeIds.random())
        }
        if (smallIds.isNotEmpty()) {
            ids.add(smallIds.random())
        }
        return ids.toIntArray()
    }

    /**
     * Unlike getWidgetId, this returns an empty array, not null, when no PK widget is placed.
     */
    fun getPkWidgetIds(context: Context): IntArray {
        val appWidgetManager =
            AppWidgetManager.getInstance(context)
        return appWidgetManager.getAppWidgetIds(
            ComponentName(context, MeemoPopularVSWidget::class.java)
        )
    }

    /**
     * This delegates to hasAddedWidget, so any ids it finds are also recorded in appWidgetIds.
     */
    fun hasAddWidgetPK(context: Context): Boolean {
        return hasAddedWidget(context, listOf(MeemoPopularVSWidget::class.java))
    }

    /**
     * Checks both the small and the large provider; either one being placed is enough to return
     * true.
     */
    fun hasAddWidgetFriend(context: Context): Boolean {
        return hasAddedWidget(context, listOf(MeemoAppSmallWidget::class.java, MeemoAppLargeWidget::class.java))
    }

    // 查询已安装组件，标志位定义和对应维度请查看本文件顶部的BIT_WIDGET_TYPE_xx列表
    fun getInstalledWidgetTypes(context: Context): Int {
        // The mask starts at 0 and stays 0 when nothing is placed or when AppWidgetManager throws
        // before any class is checked.
        var type = 0
        try {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            widgetClasses.forEach {
                val currentWidgetId = appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        context, it
                    )
                )
                if (currentWidgetId.isNotEmpty()) {
                    // Each placed provider ORs in its own bit; for example, small and large
                    // widgets both placed give 1 or 2 = 3.
                    type = type or when (it) {
                        MeemoAppSmallWidget::class.java -> BIT_WIDGET_TYPE_SMALL
                        MeemoAppLargeWidget::class.java -> BIT_WIDGET_TYPE_LARGE
                        MeemoPopularVSWidget::class.java -> BIT_WIDGET_TYPE_PK
                        MeemoBattleWidget::class.java -> BIT_WIDGET_TYPE_BATTLE
                        CommercialWidget::class.java -> BIT_WIDGET_TYPE_COMMERCIAL
                        else -> 0
                    }
                }
            }
            // When both flags are on and the large widget is placed, the battle bit is set too,
            // because under the combine experiment the large widget is installed in place of the
            // battle-record widget. For example, 3 becomes 3 or 16 = 19.
            val widgetCnfCombineFlag = ConfigFlagReader.getBoolean(context, "return_combine_flag")
            val pbFlag = ConfigFlagReader.getBoolean(context, "install_combine_req")
            if (widgetCnfCombineFlag && pbFlag) {
                if (type and BIT_WIDGET_TYPE_LARGE == BIT_WIDGET_TYPE_LARGE) {
                    type = type or BIT_WIDGET_TYPE_BATTLE
                }
            }
            TLog.d("AppWidgetHelper", "getInstalledWidgetTypes: $type widgetCnfCombineFlag:$widgetCnfCombineFlag pbFlag:$pbFlag")
        } catch (th: Throwable) {
            th.printStackTrace()
            TLog.e(TAG, "", th)
        }
        return type
    }

    /**
     * partiallyUpdateAppWidget merges these actions into the widget's current views, while
     * updateAppWidget replaces them. The remote switch defaults to a partial update.
     */
    fun customUpdateWidget(context: Context, widgetId: Int, remoteView: RemoteViews) {
        AppWidgetManager.getInstance(context).apply {
            if (WidgetConfigMgr.optBool("partial_update_friend_widget_bg", true)) {
                partiallyUpdateAppWidget(widgetId, remoteView)
            } else {
                updateAppWidget(widgetId, remoteView)
            }
        }
    }

    /**
     * The bitmap is set on the passed RemoteViews before pushing, so the same views object carries
     * the change in either update mode. Any failure, including a null or recycled bitmap rejected
     * by the framework, is logged and swallowed.
     */
    fun updateBitmap(bitmap: Bitmap?, context: Context, remoteView: RemoteViews, viewId: Int, widgetId: Int) {
        try {
            remoteView.setImageViewBitmap(viewId, bitmap)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            if (WidgetConfigMgr.optBool("partial_update_wgt", true)) {
                appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteView)
            } else {
                appWidgetManager.updateAppWidget(widgetId, remoteView)
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            TLog.e("BaseAppWidget", "", th)
        }
    }

    fun getWidgetClassById(context: Context, id: Int): Class<AppWidgetProvider>? {
        val widgetManager = AppWidgetManager.getInstance(context)
        val widgetInfo = widgetManager.getAppWidgetInfo(id)
        val classPath = widgetInfo?.provider
        // When the id has no provider info, className is null and Class.forName throws, so the
        // catch also covers the unplaced-id case and returns null.
        return try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(classPath?.className) as Class<AppWidgetProvider>
        } catch (th: Throwable) {
            Log.e("myProviderClass", "Class:${classPath?.className} not found!")
            null
        }
    }

    /**
     * 获取组件对应的类型标志位
     */
    fun getWidgetTypeEnum(context: Context, id: Int): Int {
        // Returns exactly one bit, or 0 for ids with no provider info and for providers outside
        // this list, such as the activity-calendar widget.
        val className = getWidgetClassNameById(context, id)
        return when (className) {
            MeemoAppLargeWidget::class.java.name -> BIT_WIDGET_TYPE_LARGE
            MeemoAppSmallWidget::class.java.name -> BIT_WIDGET_TYPE_SMALL
            MeemoPopularVSWidget::class.java.name -> BIT_WIDGET_TYPE_PK
            MeemoBattleWidget::class.java.name -> BIT_WIDGET_TYPE_BATTLE
            CommercialWidget::class.java.name -> BIT_WIDGET_TYPE_COMMERCIAL
            else -> 0
        }
    }

    /**
     * Null when AppWidgetManager has no info for the id, for example after the widget was removed.
     */
    fun getWidgetClassNameById(context: Context, id: Int): String? {
        val widgetManager = AppWidgetManager.getInstance(context)
        val widgetInfo = widgetManager.getAppWidgetInfo(id)
        return widgetInfo?.provider?.className
    }

    // 组件宿主支持添加组件
    fun isMiuiWidgetSupported(context: Context): Boolean {
        val uri = Uri.parse("content://com.miui.personalassistant.widget.external")
        // The provider is queried through ContentResolver.call. A null Bundle counts as not
        // supported, and a missing key reads as false through Bundle.getBoolean's default. Any
        // exception, such as an absent provider authority, also yields false.
        return try {
            val result = context.contentResolver.call(uri, "isMiuiWidgetSupported", null, null)
            return if (result != null) {
                result.getBoolean("isMiuiWidgetSupported")
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // 获取与该组件同一Provider下的所有组件id
    fun getSiblingIds(context: Context, widgetId: Int): IntArray {
        // Resolves the widget's provider, then lists every id placed for that provider, so the
        // result includes widgetId itself. An unknown id or any exception yields an empty array.
        return try {
            val instance = AppWidgetManager.getInstance(context)
            val widgetInfo = instance.getAppWidgetInfo(widgetId)
            if (widgetInfo?.provider != null) {
                instance.getAppWidgetIds(widgetInfo.provider)
            } else {
                TLog.e(TAG, "getSiblingIds for widgetId($widgetId): widgetInfo is null")
                intArrayOf()
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            intArrayOf()
        }
    }

    /**
     * Binds the large friend widget's list. It fills the online count, sets the RemoteViewsService
     * adapter intent that carries the friend list as JSON, sets the item click template, and then
     * asks the framework to reload the list data. Exceptions are logged and do not propagate.
     */
    @SuppressLint("DefaultLocale")
    fun bindListView(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        widgetReply: WidgetReply
    ) {
        try {
            val urlIntent = Intent(context, LargeListWidgetService::class.java)
            urlIntent.putExtra("widgetId", widgetId)
            // A null friends block or a null list goes through the empty branch, the same as an
            // empty list.
            val friendsList = widgetReply.friends?.list
            val refreshFlag = WidgetConfigMgr.optBool("friends_refresh_flag", true)
            // With friends present, the empty-state tip is hidden and the list shows instead;
            // otherwise the tip is shown and made clickable.
            if (!friendsList.isNullOrEmpty()) {
                views.setViewVisibility(R.id.rl_friend_tips, View.GONE)
                if (refreshFlag) {
                    // Each friend gets a random value in 0..999 that is serialized into the JSON
                    // below. This makes the list payload differ between binds even when the
                    // friends are the same, which changes the adapter intent's data URI.
                    val random = Random()
                    friendsList.forEach {
                        it.refreshFlag = random.nextInt(1000)
                    }
                }
            } else {
                views.setViewVisibility(R.id.rl_friend_tips, View.VISIBLE)
                views.setTextColor(
                    R.id.tv_friend_tips,
                    context.resources.getColor(R.color.app_widget_friend_tip_color)
                )
                // The empty-state click uses its own request-code base plus widgetId, so it does
                // not replace the list-item template's PendingIntent for the same widget.
                val pendingIntent = getOpenGameIntent(
                    context,
                    REQ_CODE_LIST_EMPTY_CLICK + widgetId,
                    OpenGameScene.FRIEND_LIST, widgetReply
                )
                views.setOnClickPendingIntent(R.id.rl_friend_tips, pendingIntent)
            }
            // The timestamp extra also ends up in the data URI built below, so each refresh bind
            // produces a distinct adapter intent.
            if (refreshFlag) {
                urlIntent.putExtra("ts", System.currentTimeMillis())
            }

            // The count is formatted with a leading space; for example, 3 online friends give "
            // 3", and a missing friends block gives " 0".
            var onlineText = " %d".format(widgetReply.friends?.onlineFriends ?: 0)
            // Only when the user environment value is 0 is the time of the last successful 4x2
            // friend request appended after the count.
            if (UserMgr.getInstance().env == 0) {
                val lastRefreshTime = WidgetAlarmMgr.getLastSucReqTime(
                    WidgetInternalType.TYPE_FRIEND_4x2,
                    widgetId
                )
                onlineText = onlineText + " " + DateFormatter.timeOnly(lastRefreshTime)
            }
            views.setTextViewText(R.id.tv_online_cnt, onlineText)

            // Gson serializes a null list as the string "null", which the list service receives in
            // the friend_list_data extra.
            val friendsString = Gson().toJson(friendsList)
            urlIntent.putExtra("appWidgetId", widgetId)
            // 大组件传递数据
            urlIntent.putExtra("friend_list_data", friendsString)

            // Intent.filterEquals ignores extras, and RemoteViews adapters are matched by intent
            // equality. Copying the intent's URI form, which encodes the extras so far, into its
            // data makes a changed payload or timestamp a different intent, so a new adapter
            // binding is used.
            val uriData = urlIntent.toUri(Intent.URI_INTENT_SCHEME)
            urlIntent.data = Uri.parse(uriData)
            if (UserMgr.getInstance().env == 0) {
                TLog.i(
                    TAG,
                    "listintent data :${urlIntent.data}"
                )
            }
            // This extra is added after the data URI was built, so it is delivered to the service
            // but is not part of the intent's identity.
            urlIntent.putExtra("small_widget", false)
            views.setRemoteAdapter(R.id.list_view_friends, urlIntent)

            // 点击事件 设置Pending模板
            val reqCode = REQ_CODE_LIST_CLICK + widgetId
            TLog.d(
                TAG,
                "bind List for widgetId:$widgetId openReqCode: $reqCode friendsList:${friendsList?.size} url:${widgetReply.friends?.jump}"
            )
            // isOpenList = true makes the PendingIntent mutable on Android S and later, which list
            // items need because their fill-in intents are merged into this template.
            val pendingIntent = getOpenGameIntent(context, reqCode, OpenGameScene.FRIEND_LIST, widgetReply, isOpenList = true)
            views.setPendingIntentTemplate(R.id.list_view_friends, pendingIntent)

            // 内容刷新
            if (WidgetConfigMgr.optBool("force_update_app_widget", true)) {
                // Makes the framework call the list factory's onDataSetChanged for this widget's
                // list view; a remote switch can turn this off.
                AppWidgetManager.getInstance(context)
                    .notifyAppWidgetViewDataChanged(widgetId, R.id.list_view_friends)
            }
        } catch (th: Throwable) {
            TLog.e(TAG, "", th)
        } finally {
            // Runs on both the success and the failure path, and its own failure is only printed,
            // so bindListView never throws.
            try {
                WidgetConfigMgr.syncTLogIfConfig()
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }
    }

    /**
     * Uses the number as an index into WidgetType.entries. An out-of-range value throws
     * IndexOutOfBoundsException, which is caught, and TYPE_FRIEND is returned.
     */
    fun convertDartWidgetTypeToWidgetType(dartWidgetType: Int): WidgetType {
        return try {
            WidgetType.entries[dartWidgetType]
        } catch (th: Throwable) {
            th.printStackTrace()
            WidgetType.TYPE_FRIEND
        }
    }

    /**
     * Besides returning the swapped type, this marks the battle-record default view in
     * CombineWidgetHelper, so callers should call it only when the swap will actually be used.
     * Every other type is returned unchanged.
     */
    fun convertWidgetTypeIfNeed(dartWidgetType: Int): Int {
        var widgetType = dartWidgetType
        if (enableInstallCombineReq() && widgetType == DartAppWidgetType.BATTLE_RECORD.ordinal) {
            // 合并组件时以大组件替代战绩组件
            CombineWidgetHelper.markDefaultWidgetView(WidgetInternalType.TYPE_BATTLE_RECORD)
            widgetType = DartAppWidgetType.ONLINE_FRIEND.ordinal
        }
        return widgetType
    }

    /**
     * Keys are built from the enum constant's name, so renaming a WidgetInternalType constant
     * orphans values already stored under the old key.
     */
    fun getWidgetInstallTimeKey(widgetType: WidgetInternalType) =
        "${widgetType.name}_install_time"

    fun getWidgetInstallVersionKey(widgetType: WidgetInternalType) =
        "${widgetType.name}_install_version"

    /**
     * Returns 0 when no install time was ever stored for this type.
     */
    fun getWidgetInstallTime(widgetType: WidgetInternalType): Long {
        val key = getWidgetInstallTimeKey(widgetType)
        return MMKVUtil.decodeLong(key, 0L)
    }

    /**
     * The intent is explicit, aimed at UserActionReceiver, and carries the type by ordinal, so
     * reordering WidgetInternalType changes which type the receiver sees.
     */
    fun getRefreshIntent(context: Context, widgetType: WidgetInternalType): Intent {
        val inner = Intent(context, UserActionReceiver::class.java)
        inner.action = "com.alletia.meemo.refresh_data"
        inner.putExtra("widget_type_ordinal", widgetType.ordinal)
        return inner
    }

    /**
     * This refresh broadcast carries no widget_type_ordinal or widgetId, only the from marker, so
     * which widgets get refreshed is left to UserActionReceiver.
     */
    fun launchTriggerWidgetRefresh(context: Context) {
        try {
            val intent = Intent(context, UserActionReceiver::class.java)
            intent.action = "com.alletia.meemo.refresh_data"
            intent.putExtra("from", "game_launch")
            context.sendBroadcast(intent)
        } catch (th: Throwable) {
            TLog.e(TAG, "", th)
        }
    }

    /**
     * isNetError selects the network-error refresh button instead of the normal refresh
     * container. The "extra" JSON records which one was tapped.
     */
    internal fun bindRefreshEvent(
        context: Context,
        widgetId: Int,
        views: RemoteViews,
        widgetType: WidgetInternalType,
        isNetError: Boolean,
        isLoading: Boolean
    ) {
        // A tap is tagged "manual" and carries the widget id, so the receiver can tell it apart
        // from the game-launch broadcast.
        val refresh = getRefreshIntent(context, widgetType)
        refresh.putExtra("from", "manual")
        refresh.putExtra("widgetId", widgetId)
        // The first value of the pair is the view that receives the click, and the second is the
        // origin string written into the extra JSON.
        val res = if (isNetError) {
            Pair(R.id.iv_net_error_refresh, "net_error")
        } else {
            Pair(R.id.rl_refresh_container, "normal")
        }
        refresh.putExtra("extra", Gson().toJson(mapOf("origin" to res.second)))
        refresh.putExtra("widget_type_ordinal", widgetType.ordinal)
        // FLAG_ACTIVITY_NEW_TASK is added to this broadcast intent only when the remote switch is
        // on; it is off by default.
        if (WidgetConfigMgr.optBool("foreground_broadcast", false)) {
            refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // the latest extras (origin, widget id) are always the ones delivered.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQ_CODE_REFRESH + widgetId,
            refresh,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        showRefreshStatus(context, views, isLoading, widgetId)

        //刷新点击操作
        if (isLoading) {
            // While loading, the click handler is cleared, so further taps do nothing until a
            // later bind passes isLoading = false.
            views.setOnClickPendingIntent(res.first, null)
        } else {
            views.setOnClickPendingIntent(res.first, pendingIntent)
        }
    }

    /**
     * While isLoading, the iv_bg image shows the dw drawable; otherwise it shows the src
     * drawable.
     */
    private fun showRefreshStatus(
        context: Context,
        remoteViews: RemoteViews,
        isLoading: Boolean,
        widgetId: Int
    ) {
        // Chooses the background and icon drawables from the widget's provider class, then either
        // shows the loading background or rebuilds the refresh container. If anything fails, the
        // views are left as they were and the error is logged.
        try {
            val widgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)
            val providerInfo = widgetInfo?.provider
            TLog.d(
                TAG,
                "showRefreshStatus loading:$isLoading ${providerInfo?.className}"
            )
            // Without a provider, the style cannot be chosen, so the views are not touched.
            if (providerInfo == null) {
                TLog.e(TAG, "get providerInfo for $widgetId is null, return")
                return
            }
            val dw: Int
            val src: Int
            // Large gets black drawables; small and battle get white ones; PK depends on player
            // info; any other provider gets a white background with a black icon.
            val className = providerInfo.className
            if (className == MeemoAppLargeWidget::class.java.name) {
                dw = R.drawable.bg_app_widget_black
                src = R.drawable.ic_refresh_black
            } else if (className == MeemoAppSmallWidget::class.java.name || className == MeemoBattleWidget::class.java.name) {
                dw = R.drawable.bg_app_widget_white
                src = R.drawable.ic_refresh_white
            } else if (className == MeemoPopularVSWidget::class.java.name) {
                // A PK widget whose first player-info entry is anything other than
                // "FOR_POPULARITY_PK" uses black drawables. Null or empty info, or that marker as
                // the first entry, falls back to white.
                if (MeemoPopularVSWidget::class.java.name == className &&
                    PkInfoReqService.getPKPlayerInfo(widgetId)?.let {
                        it.isNotEmpty() && it[0] != "FOR_POPULARITY_PK"
                    } == true
                ) {
                    dw = R.drawable.bg_app_widget_black
                    src = R.drawable.ic_refresh_black
                } else {
                    dw = R.drawable.bg_app_widget_white
                    src = R.drawable.ic_refresh_white
                }
            } else {
                dw = R.drawable.bg_app_widget_white
                src = R.drawable.ic_refresh_black
            }
            remoteViews.setViewVisibility(R.id.iv_bg, View.VISIBLE)
            TLog.d(
                TAG,
                "showRefreshStatus isLoading:$isLoading, spinProgress:${
                    context.resources.getResourceEntryName(dw)
                }"
            )
            if (isLoading) {
                // 动画
                remoteViews.setImageViewResource(R.id.iv_bg, dw)
            } else {
                // 资源恢复，并停止动画
                val views = RemoteViews(context.packageName, R.layout.widget_main_a)
                // Replacing the container's child with a fresh inflation of widget_main_a resets
                // whatever the container was showing during loading, before the idle icon is set.
                remoteViews.removeAllViews(R.id.rl_refresh_container)
                remoteViews.addView(R.id.rl_refresh_container, views)
                remoteViews.setImageViewResource(R.id.iv_bg, src)
            }
        } catch (th: Throwable) {
            TLog.e(TAG, "", th)
            th.printStackTrace()
        }
    }

    /**
     * The PendingIntent's request code is the widget id itself. A small widget binds it on
     * left_container; a large widget binds it on rl_media_container for the ACTIVITY scene and on
     * iv_app_logo for the others.
     */
    fun bindOpenGameEvent(
        context: Context,
        appWidgetId: Int,
        isSmall: Boolean,
        views: RemoteViews,
        openGameScene: OpenGameScene,
        widgetReply: BaseWidgetReply?,
        isOpenList: Boolean = false,
        extraParams: Map<String, String?>? = null
    ) {
        val jumpPI =
            getOpenGameIntent(
                context,
                appWidgetId,
                openGameScene, widgetReply, isSmall = isSmall, isOpenList = isOpenList, extraParams = extraParams
            )
        // A null PendingIntent means this package has no launch intent, and the click target is
        // then left unbound.
        if (jumpPI != null) {
            if (isSmall) {
                views.setOnClickPendingIntent(R.id.left_container, jumpPI)
            } else {
                if (OpenGameScene.ACTIVITY == openGameScene) {
                    views.setOnClickPendingIntent(R.id.rl_media_container, jumpPI)
                } else {
                    views.setOnClickPendingIntent(R.id.iv_app_logo, jumpPI)
                }
            }
        } else {
            TLog.d(TAG, "queryGameIntent is null for pkg:${context.packageName}")
        }
    }

    /**
     * The widget id is used directly as the request code, so with FLAG_CANCEL_CURRENT a second
     * bind for the same widget replaces the first PendingIntent. getResourceEntryName throws if
     * viewId is not a valid resource, and that exception is not caught here.
     */
    fun bindOnOnClick(
        context: Context,
        remoteViews: RemoteViews,
        viewId: Int,
        appWidgetId: Int,
        uri: Uri?
    ) {
        val name = context.resources.getResourceEntryName(viewId)
        TLog.i(TAG, "bindOnOnClick for viewId:$name reqCode:$appWidgetId uri:$uri")
        val jumpPI = getOpenIntent(context, appWidgetId, uri)
        if (jumpPI != null) {
            remoteViews.setOnClickPendingIntent(viewId, jumpPI)
        } else {
            TLog.e(TAG, "bindOnOnClick jumpPI is null for viewId:$name reqCode:$appWidgetId uri:$uri")
        }
    }

    /**
     * The scene is chosen in priority order: "activity" first, then "friends" for the friend list,
     * then the caller's "scene" parameter, and "other" when none is given.
     */
    private fun getScene(
        isActivity: Boolean,
        openGameScene: OpenGameScene,
        extraParams: Map<String, String?>?
    ): String {
        return if (isActivity) {
            "activity"
        } else if (openGameScene == OpenGameScene.FRIEND_LIST) {
            "friends"
        } else {
            extraParams?.get("scene") ?: "other"
        }
    }

    /**
     * 在跳转链接上追加统计参数
     * @param jumpUrl 跳转链接
     * @param statCookie 统计参数json，合并进extra
     * @param extraParams 合并进extra的参数
     * @param queryParams 直接追加的query参数
     */
    fun getFinalJumpUri(
        jumpUrl: String?,
        statCookie: String?,
        extraParams: Map<String, String?>?,
        queryParams: Map<String, String?>? = null
    ): Uri? {
        // When there is neither a cookie nor extra params, the parsed URI is returned untouched,
        // which may be null.
        var uri = UriParser.parse(jumpUrl)
        if (!statCookie.isNullOrEmpty() || extraParams != null) {
            // A URL that could not be parsed is replaced by a bare "?" URI, so the stat parameters
            // still form a query even without a target.
            if (uri == null && (!statCookie.isNullOrEmpty() || extraParams != null)) {
                uri = UriParser.parse("?")
            }
            try {
                val extraMap = HashMap<String, Any?>()
                val type = object : TypeToken<HashMap<String, Any?>>() {}.type
                val gson = GsonBuilder().registerTypeAdapter(type, MapTypeAdapter()).create()
                // A null or malformed cookie makes this inner block fail (a null Gson result fails
                // Kotlin's non-null check on cookieMap). That is logged, and the extra params are
                // still added.
                try {
                    val cookieMap: HashMap<String, Any?> = gson.fromJson(statCookie, type)
                    extraMap.putAll(cookieMap)
                } catch (th: Throwable) {
                    TLog.e(TAG, "parse json, safe ignore, ${th.message}")
                }
                // The extra params are added after the cookie, so on a duplicate key the caller's
                // value wins; for example, cookie {"scene":"a"} and params {"scene":"b"} give
                // scene "b".
                if (extraParams != null) {
                    extraMap.putAll(extraParams)
                }
                val extra = gson.toJson(extraMap)
                val builder = uri!!.buildUpon()
                builder.appendQueryParameter("extra", extra)
                if (!queryParams.isNullOrEmpty()) {
                    for ((key, value) in queryParams) {
                        builder.appendQueryParameter(key, value)
                    }
                }
                // Any failure while building returns the URI without the stat parameters instead
                // of null.
                return builder.build()
            } catch (th: Throwable) {
                th.printStackTrace()
                TLog.e("BattleWidgetHelper", "", th)
                return uri
            }
        }
        return uri
    }

    /**
     * @param jumpUrl 跳转链接
     * @param isSmall 是否小组件
     * @param isActivity 是否活动场景
     * @param openGameScene 跳游戏场景
     * @param widgetReply App返回字段，统计参数取自其中的statCookie字段
     * @param extraParams 传给手游的统计参数
     */
    private fun getGameJumpUrl(
        jumpUrl: String?,
        isSmall: Boolean,
        isActivity: Boolean,
        openGameScene: OpenGameScene,
        widgetReply: BaseWidgetReply?,
        extraParams: Map<String, String?>? = null
    ): String? {
        // The widget size is encoded as the string "1" for small and "2" for large.
        val widgetType = if (isSmall) 1 else 2
        val uriDeepLink: String?
        try {
            val typeValue = widgetType.toString()
            val scene = getScene(isActivity, openGameScene, extraParams)
            // A null or empty URL is passed through as is, with no stat parameters added.
            if (jumpUrl.isNullOrEmpty()) {
                uriDeepLink = jumpUrl
            } else {
                // type and scene go into the extra JSON, and the caller's extraParams can override
                // them there. The plain type and scene query parameters appended below always keep
                // the computed values.
                val typeMap: HashMap<String, String?> = hashMapOf(
                    "type" to typeValue, "scene" to scene
                )
                extraParams?.let {
                    typeMap.putAll(extraParams)
                }
                var uri = getFinalJumpUri(jumpUrl, widgetReply?.statCookie, typeMap)
                if (uri != null) {
                    uri = uri.buildUpon()
                        .appendQueryParameter("type", typeValue)
                        .appendQueryParameter("scene", scene)
                        .build()
                }
                uriDeepLink = uri?.toString()
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            return jumpUrl
        }
        try {
            TLog.d(
                TAG,
                "getOpenGameIntent jumpUrl:${uriDeepLink} openGameScene:$openGameScene"
            )
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return uriDeepLink
    }

    /**
     * Returns null when the package has no launch activity. The URI, which may be null, is set as
     * the intent's data, so the launched activity reads the jump target from getData.
     */
    fun getOpenIntent(context: Context, reqCode: Int, uri: Uri?, fromRoute: Boolean = false): PendingIntent? {
        val packageName = context.packageName
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return null
        intent.data = uri
        return PendingIntent.getActivity(
            context,
            reqCode,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S and later, a PendingIntent must declare its mutability. fromRoute picks
                // FLAG_MUTABLE, which list templates need so that item fill-ins can be merged;
                // otherwise it is FLAG_IMMUTABLE. Before S, only FLAG_CANCEL_CURRENT is passed.
                PendingIntent.FLAG_CANCEL_CURRENT or
                    (if (fromRoute) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.FLAG_CANCEL_CURRENT
            }
        )
    }

    /**
     * Picks the raw jump URL by scene, decorates it with stat parameters through getGameJumpUrl,
     * and wraps it in a launch PendingIntent. isOpenList is passed on as fromRoute and controls
     * mutability.
     */
    fun getOpenGameIntent(
        context: Context,
        reqCode: Int,
        openGameScene: OpenGameScene,
        widgetReply: BaseWidgetReply?,
        isSmall: Boolean = false,
        isOpenList: Boolean = false,
        extraParams: Map<String, String?>? = null,
    ): PendingIntent? {
        // The ACTIVITY and FRIEND_LIST URLs exist only on WidgetReply, so any other reply type
        // gives a null URL for those scenes; UNIVERSAL reads the base reply's config.
        val widgetReplyLatest = widgetReply as? WidgetReply
        var jumpUrl: String? = when (openGameScene) {
            OpenGameScene.ACTIVITY -> {
                widgetReplyLatest?.activity?.jump
            }

            OpenGameScene.FRIEND_LIST -> {
                widgetReplyLatest?.friends?.jump
            }

            OpenGameScene.UNIVERSAL -> {
                widgetReply?.config?.defaultJump
            }
        }
        jumpUrl =
            getGameJumpUrl(
                jumpUrl,
                isSmall,
                OpenGameScene.ACTIVITY == openGameScene,
                openGameScene,
                widgetReply,
                extraParams
            )

        // With a null URL, the PendingIntent still opens the app, just without a data URI.
        val lastUri = if (jumpUrl != null) {
            Uri.parse(jumpUrl)
        } else {
            null
        }

        return getOpenIntent(context, reqCode, lastUri, isOpenList)
    }

    /**
     * 根据序号获取组件内部类型
     */
    fun getWidgetType(type: Int): WidgetInternalType? {
        // The bounds check returns null for negative or too-large values instead of throwing; for
        // example, -1 gives null.
        return if (type < 0 || type >= WidgetInternalType.entries.size) {
            null
        } else {
            WidgetInternalType.entries[type]
        }
    }

    /**
     * A private map that is exposed as is through reqCodeMap, so callers read and write this same
     * instance.
     */
    private val assistantIdReqCodeMap = SparseIntArray(10)
    val reqCodeMap: SparseIntArray
        get() = assistantIdReqCodeMap

    /**
     * Despite the parameter name, the value is compared against native WidgetType ordinals, not
     * Dart types. Unknown values fall back to the large friend widget.
     */
    fun getWidgetClass(dartWidgetType: Int): Class<out AppWidgetProvider> {
        return when (dartWidgetType) {
            WidgetType.TYPE_FRIEND.ordinal -> {
                MeemoAppLargeWidget::class.java
            }

            WidgetType.TYPE_FRIEND_SMALL.ordinal -> {
                MeemoAppSmallWidget::class.java
            }

            WidgetType.TYPE_PK.ordinal,
            WidgetType.PK_HOMESTEAD_PLACEHOLDER.ordinal -> {
                MeemoPopularVSWidget::class.java
            }

            // Under the combine experiment, the battle-record slot installs the large widget and
            // marks the battle-record default view as a side effect.
            WidgetType.TYPE_BATTLE_RECORD.ordinal -> {
                if (enableInstallCombineReq()) {
                    // 安装替代大组件
                    CombineWidgetHelper.markDefaultWidgetView(WidgetInternalType.TYPE_BATTLE_RECORD)
                    MeemoAppLargeWidget::class.java
                } else {
                    MeemoBattleWidget::class.java
                }
            }

            WidgetType.TYPE_COMMERCIAL.ordinal -> {
                CommercialWidget::class.java
            }

            WidgetType.TYPE_ACTIVITY.ordinal -> {
                return MeemoActivityCalendarWidget::class.java
            }

            else -> {
                MeemoAppLargeWidget::class.java
            }
        }
    }


    /**
     * Converts a Dart-side type number to a native WidgetType ordinal. Both PK Dart types collapse
     * to TYPE_PK, and unknown numbers are returned unchanged rather than mapped to a default.
     */
    fun getWidgetTypeFromDartType(dartWidgetType: Int): Int {
        return when (dartWidgetType) {
            DartAppWidgetType.ONLINE_FRIEND.ordinal -> {
                WidgetType.TYPE_FRIEND.ordinal
            }

            DartAppWidgetType.BATTLE_RECORD.ordinal -> {
                WidgetType.TYPE_BATTLE_RECORD.ordinal
            }

            DartAppWidgetType.PK_HOMESTEAD.ordinal,
            DartAppWidgetType.PK.ordinal -> {
                WidgetType.TYPE_PK.ordinal
            }
            DartAppWidgetType.COMMERCIAL.ordinal -> {
                WidgetType.TYPE_COMMERCIAL.ordinal
            }

            DartAppWidgetType.ONLINE_FRIEND_SMALL.ordinal -> {
                WidgetType.TYPE_FRIEND_SMALL.ordinal
            }

            DartAppWidgetType.ACTIVITY.ordinal -> {
                WidgetType.TYPE_ACTIVITY.ordinal
            }
            else -> {
                dartWidgetType
            }
        }
    }

    /**
     * Converts native to Dart. Unknown values map to ONLINE_FRIEND, and TYPE_PK always maps to PK,
     * so a Dart PK_HOMESTEAD that went through getWidgetTypeFromDartType comes back as PK.
     */
    fun getDartAppType(nativeWidgetType: Int): Int {
        return when (nativeWidgetType) {
            WidgetType.TYPE_FRIEND.ordinal -> {
                DartAppWidgetType.ONLINE_FRIEND.ordinal
            }

            WidgetType.TYPE_BATTLE_RECORD.ordinal -> {
                DartAppWidgetType.BATTLE_RECORD.ordinal
            }

            WidgetType.PK_HOMESTEAD_PLACEHOLDER.ordinal -> {
                DartAppWidgetType.PK_HOMESTEAD.ordinal
            }

            WidgetType.TYPE_PK.ordinal -> {
                DartAppWidgetType.PK.ordinal
            }
            WidgetType.TYPE_COMMERCIAL.ordinal -> {
                DartAppWidgetType.COMMERCIAL.ordinal
            }
            WidgetType.TYPE_FRIEND_SMALL.ordinal -> {
                DartAppWidgetType.ONLINE_FRIEND_SMALL.ordinal
            }
            WidgetType.TYPE_ACTIVITY.ordinal -> {
                DartAppWidgetType.ACTIVITY.ordinal
            }
            else -> {
                DartAppWidgetType.ONLINE_FRIEND.ordinal
            }
        }
    }

    // 是否正在展示组件安装确认框
    var isShowingConfirmAddWidgetDialog = false

    // 正在添加 app widget，回调回来需要提示用户
    var isPinningAppWidget = false

    // 添加组件时传入的组件类型
    var type: Int = 0

    /**
     * 添加组件结果回调方式。
     */
    enum class NotifyAddResultFrom {
        // 默认情况
        DEFAULT,

        // 通过 WidgetPinnedReceiver 广播回调
        BROADCAST_RECEIVER,

        // 通过轮询检测
        TIMER_CHECK
    }

    /**
     * getScene uses these scenes to choose the scene stat parameter, and getOpenGameIntent uses
     * them to choose which jump URL to use.
     */
    enum class OpenGameScene {
        FRIEND_LIST,
        ACTIVITY,
        UNIVERSAL
    }

    /**
     * Must run after pinAppWidget, which sets isPinningAppWidget and type. The listener is told
     * first, then the result is reported with from's ordinal, so reordering NotifyAddResultFrom
     * changes the reported values.
     */
    fun notifyAddWidgetResult(context: Context, isAddedSuccess: Boolean, from: NotifyAddResultFrom) {
        TLog.d(
            TAG, "notifyAddWidgetResult isAddedSuccess:$isAddedSuccess" +
                " isUserConfirm:$isShowingConfirmAddWidgetDialog" +
                " from:$from isPinningAppWidget:$isPinningAppWidget"
        )
        addWidgetListener?.onAddState(
            if (isAddedSuccess) AddState.ADD_SUC else AddState.ADD_FAIL
        )
        try {
            // requestPinAppWidget support can only be queried on Android O and later; older
            // devices report "0".
            val extra = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
            } else {
                false
            }
            // 展示弹框
            val desc: MutableMap<String, String> = HashMap()
            // desc is sent as a Map's toString, for example "{show_dialog=1}", not as JSON.
            desc["show_dialog"] = if (isShowingConfirmAddWidgetDialog) "1" else "0"
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "add_widget_result",
                    // 安装成功、失败
                    "code" to if (isAddedSuccess) "1" else "0",
                    "type" to type.toString(),
                    "from" to from.ordinal.toString(),
                    "extra" to if (extra) "1" else "0",
                    "desc" to desc.toString()
                )
            )
            // The success toast shows only when this result follows a pin request made through
            // pinAppWidget.
            if (isPinningAppWidget && isAddedSuccess) {
                Toast.makeText(context, context.getString(R.string.add_widget_success), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
        // The flag is reset outside the try, so it is cleared even when reporting throws, and a
        // later stray result will not show the toast.
        isPinningAppWidget = false
    }

    /**
     * A single listener slot: setting a new listener replaces the previous one, and it gets
     * ADDING, ADD_SUC or ADD_FAIL.
     */
    var addWidgetListener: AddWidgetListener? = null

    /**
     * requestPinAppWidget exists only on Android O and later, so callers must check the version,
     * as installWidgetFromDartType does. The success callback is a broadcast to
     * WidgetPinnedReceiver.
     */
    fun pinAppWidget(context: Context, receiverClass: Class<out AppWidgetProvider>, type: Int) {
        val successCallback = PendingIntent.getBroadcast(
            context,
            PIN_REQ_CODE,
            Intent(context, WidgetPinnedReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // createRelative resolves the provider name against this package.
        val provider = ComponentName.createRelative(
            context,
            receiverClass.name
        )
        // true only means the launcher accepted the request; the actual placement is reported
        // later through the callback or a timer check.
        val result = AppWidgetManager.getInstance(context).requestPinAppWidget(
            provider,
            null,
            successCallback
        )
        // On failure, the listener gets ADD_FAIL here and again from notifyAddWidgetResult below.
        addWidgetListener?.onAddState(
            if (result) AddState.ADDING else AddState.ADD_FAIL
        )
        // Set before the failure branch so that notifyAddWidgetResult reports this call's type and
        // then clears the pinning flag at once.
        isPinningAppWidget = true
        this@AppWidgetHelper.type = type
        val extra = if (AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported) 1 else 0
        if (!result) {
            notifyAddWidgetResult(context, false, NotifyAddResultFrom.DEFAULT)
            ReportUtil.reportEvent(
                "ei",
                mapOf(
                    "name" to "add_widget_result",
                    "code" to 0.toString(),
                    "extra" to extra.toString(),
                    "type" to type.toString()
                )
            )
        }
        // The action event is reported for every request, accepted or not, with code 1 or 0 for
        // the result.
        ReportUtil.reportEvent(
            "ei",
            mapOf(
                "name" to "add_widget_action",
                "code" to if (result) 1.toString() else 0.toString(),
                "extra" to "$extra",
                "type" to type.toString()
            )
        )
    }

    /**
     * Only the listener receives these values; they are not sent by ordinal.
     */
    enum class AddState {
        ADDING,     // 正在添加组件，尚未完成添加
        ADD_SUC,    // 添加成功
        ADD_FAIL    // 添加失败
    }

    /**
     * A fun interface, so a listener can be assigned as a Kotlin lambda.
     */
    fun interface AddWidgetListener {
        fun onAddState(state: AddState)
    }

    /**
     * Does nothing below Android O. It maps the Dart type to a provider class, records the
     * installing widget, and then starts the install activity or pins directly. The Dart type
     * number, not the native one, is what gets stored as type for reporting.
     */
    fun installWidgetFromDartType(appContext: Context, dartWidgetType: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TLog.i(TAG, "installWidgetFromDartType: $dartWidgetType")
            WidgetInstallHelper.reportInstallEvent(
                "guide_confirm_install", dartWidgetType
            )
            // 组件安装
            val widgetClass = when (dartWidgetType) {
                DartAppWidgetType.PK_HOMESTEAD.ordinal,
                DartAppWidgetType.PK.ordinal -> {
                    MeemoPopularVSWidget::class.java
                }

                // With the combine experiment on, the battle-record request installs the large
                // widget and marks the battle-record default view.
                DartAppWidgetType.BATTLE_RECORD.ordinal -> {
                    if (!enableInstallCombineReq()) {
                        MeemoBattleWidget::class.java
                    } else {
                        CombineWidgetHelper.markDefaultWidgetView(WidgetInternalType.TYPE_BATTLE_RECORD)
                        MeemoAppLargeWidget::class.java
                    }
                }

                DartAppWidgetType.COMMERCIAL.ordinal -> {
                    CommercialWidget::class.java
                }

                DartAppWidgetType.ONLINE_FRIEND_SMALL.ordinal -> {
                    MeemoAppSmallWidget::class.java
                }

                DartAppWidgetType.ACTIVITY.ordinal -> {
                    MeemoActivityCalendarWidget::class.java
                }

                else -> {
                    MeemoAppLargeWidget::class.java
                }
            }
            val nativeWidgetType = getWidgetTypeFromDartType(dartWidgetType)
            // An unknown native value falls back to TYPE_FRIEND. The second argument is true only
            // for the small online-friend type.
            WidgetInstallHelper.setInstallingWidget(
                WidgetType.entries.getOrNull(nativeWidgetType)
                    ?: WidgetType.TYPE_FRIEND,
                (dartWidgetType == DartAppWidgetType.ONLINE_FRIEND_SMALL.ordinal)
            )
            // Both the activity's own support check and the remote switch, which defaults to off,
            // must pass before the install activity is used instead of a direct pin.
            if (WidgetInstallingActivity.isSupported() &&
                PBConfigMgr.getInstance().getBool("enable_flutter_install_widget_failure_detect", false)
            ) {
                WidgetInstallingActivity.start(appContext, dartWidgetType)
            } else {
                pinAppWidget(appContext, widgetClass, dartWidgetType)
            }
        }
    }

    /**
     * 组件合并实验开关
     */
    fun enableInstallCombineReq(): Boolean {
        // Off unless the remote config enables it.
        return PBConfigMgr.getInstance().getBool("install_combine_req", false)
    }
}
