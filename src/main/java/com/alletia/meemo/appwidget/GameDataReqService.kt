/*
 * doRequestData hands the work to AsyncRunner. requestSync then picks the targets whose provider
 * has placed widgets and fetches one reply for each request kind, but only while a login is
 * stored. It saves each reply, stamps each widget's success time, and broadcasts an update to
 * every chosen provider whether or not the fetch worked. targets is the one table linking an
 * internal widget type to its provider, reply class and server request kind, and
 * sendUpdateWidgetEvent looks types up there too. A failed fetch, or one with no server address,
 * yields null, so providers are told to update with no new content.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.battle.Battle
import com.alletia.meemo.appwidget.battle.MeemoBattleWidget
import com.alletia.meemo.appwidget.calendar.CalendarReply
import com.alletia.meemo.appwidget.calendar.MeemoActivityCalendarWidget
import com.alletia.meemo.appwidget.commercial.CommercialReply
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.appwidget.pk.PkReply
import com.alletia.meemo.utils.AsyncRunner
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.net.CoreNet
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Fetches the widgets' data from the game's server, caches each reply and hands it to the
 * providers. The server's address is the setting "widget_req_url" (server config, else MMKV).
 */
object GameDataReqService {
    private const val TAG = "GameDataReqService"
    const val KEY_REQ_URL = "widget_req_url"

    /**
     * One row of the table. reqType is the server's "type" query value, and several rows may share
     * it.
     */
    class Target(
        val type: WidgetInternalType,
        val provider: Class<out AppWidgetProvider>,
        val replyClass: Class<out BaseWidgetReply>,
        val reqType: String
    )

    /**
     * Each internal type appears in exactly one row, so firstOrNull in sendUpdateWidgetEvent finds
     * it; a new widget kind needs a row here.
     */
    val targets = listOf(
        Target(WidgetInternalType.TYPE_FRIEND_4x2, MeemoAppLargeWidget::class.java, WidgetReply::class.java, "friend"),
        Target(WidgetInternalType.TYPE_FRIEND_2x2, MeemoAppSmallWidget::class.java, WidgetReply::class.java, "friend"),
        Target(WidgetInternalType.TYPE_BATTLE_RECORD, MeemoBattleWidget::class.java, Battle::class.java, "battle"),
        Target(WidgetInternalType.TYPE_PK, MeemoPopularVSWidget::class.java, PkReply::class.java, "pk"),
        Target(WidgetInternalType.TYPE_COMMERCIAL, CommercialWidget::class.java, CommercialReply::class.java, "commercial"),
        Target(WidgetInternalType.TYPE_ACTIVITY, MeemoActivityCalendarWidget::class.java, CalendarReply::class.java, "activity")
    )

    /**
     * Built on first use. The 10 s call timeout covers the whole request, body reading included.
     */
    private val client by lazy { OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build() }

    /** Asks for the data of every placed widget (or of "widget_type_ordinal" only) off the caller's thread. */
    fun doRequestData(context: Context, intent: Intent) {
        // A null type means every placed widget (see requestSync).
        val type = AppWidgetHelper.getWidgetType(intent.getIntExtra("widget_type_ordinal", -1))
        val from = intent.getStringExtra("from") ?: ""
        // An empty Bundle lets fetch and the broadcast read their defaults when the intent has no
        // extras.
        val extras = intent.extras ?: Bundle()
        AsyncRunner.execute { requestSync(context, type, from, extras) }
    }

    /** One request per kind of placed widget; both friend sizes share the friend reply. */
    fun requestSync(context: Context, type: WidgetInternalType?, from: String, extras: Bundle) {
        // A provider counts as placed when getWidgetId returns non-null for it.
        val placed = targets.filter {
            (type == null || it.type == type) && AppWidgetHelper.getWidgetId(context, it.provider) != null
        }
        // Read once per call. When logged out, no request is made, yet the broadcasts below still
        // go out with null content.
        val loggedIn = !AuthUtil.getSnsInfo().isNullOrEmpty()
        // groupBy keeps first-seen order. Example: with both friend sizes placed, there is one
        // "friend" group of two rows, so a single request serves both.
        for ((reqType, group) in placed.groupBy { it.reqType }) {
            val json = if (loggedIn) fetch(reqType, extras) else null
            if (json != null) {
                // Saved under the group's first reply class; the rows in each group here share one
                // class.
                WidgetConfigSaver.saveJson(group[0].replyClass, json)
                // One timestamp for the whole group, so every widget it covers records the same
                // success time.
                val now = System.currentTimeMillis()
                group.forEach { t ->
                    AppWidgetHelper.getWidgetId(context, t.provider)?.forEach {
                        WidgetAlarmMgr.setLastSucReqTime(t.type, it, now)
                    }
                }
            }
            // Sent for each row even when json is null; widgetId -1 means all widgets of that
            // type.
            group.forEach { sendUpdateWidgetEvent(context, json, it.type, -1, from, false, extras) }
        }
    }

    private fun fetch(reqType: String, extras: Bundle): String? {
        // The MMKV value is passed as the fallback for the config lookup.
        val base = WidgetConfigMgr.optString(KEY_REQ_URL, MMKVUtil.decodeString(KEY_REQ_URL, "") ?: "")
        // An empty or malformed base address makes toHttpUrlOrNull return null, so no request is
        // made.
        val url = base.toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("type", reqType)
            ?.addQueryParameter("uid", CoreNet.getInstance().getUserId())
            ?.addQueryParameter("page_index", extras.getInt("page_index", 0).toString())
            ?.addQueryParameter("common_page_index", extras.getString("common_page_index") ?: "")
            ?.build()
        if (url == null) {
            TLog.e(TAG, "no widget server address set ($KEY_REQ_URL)")
            return null
        }
        return try {
            // The stored login goes in the sns-info header, empty when none is stored.
            val request = Request.Builder().url(url).header("sns-info", AuthUtil.getSnsInfo() ?: "").build()
            // use closes the response on both branches, which releases the connection.
            client.newCall(request).execute().use {
                if (!it.isSuccessful) {
                    TLog.e(TAG, "$reqType http ${it.code}")
                    null
                } else {
                    // A successful reply with no body yields null, the same as a failure.
                    it.body?.string()
                }
            }
        } catch (e: Throwable) {
            // Network errors, timeouts and cancellations all yield null instead of propagating.
            TLog.e(TAG, "$reqType request failed: ${e.message}")
            null
        }
    }

    /**
     * Sends APPWIDGET_UPDATE to the provider of type, for widgetId or (widgetId <= 0) all its
     * widgets; content, when given, is the reply to draw.
     */
    fun sendUpdateWidgetEvent(
        context: Context, content: String?, type: WidgetInternalType, widgetId: Int, from: String,
        isRefreshAction: Boolean, extras: Bundle
    ) {
        val target = targets.firstOrNull { it.type == type } ?: return
        // widgetId > 0 targets one widget. Otherwise all placed widgets are targeted, and with
        // none placed nothing is sent.
        val ids = if (widgetId > 0) intArrayOf(widgetId) else AppWidgetHelper.getWidgetId(context, target.provider) ?: return
        val intent = Intent(context, target.provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        // Caller extras go in first, so the keys put after them replace any of the same name.
        intent.putExtras(extras)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        intent.putExtra("from", from)
        intent.putExtra(BaseAppWidget.IS_REFRESH_ACTION, isRefreshAction)
        // Both keys are set only with content, so a null reply sends neither.
        if (content != null) {
            intent.putExtra(BaseAppWidget.WIDGET_REPLY_DATA, content)
            intent.putExtra("sub_type", "net_req")
        }
        context.sendBroadcast(intent)
    }
}
