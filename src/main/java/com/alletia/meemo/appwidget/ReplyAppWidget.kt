/*
 * Base for widget providers whose content is a server reply of type T. The cached reply JSON is
 * stored per replyClass and parsed with Gson, and each render inflates layoutId, lets the subclass
 * draw the reply and bind its taps, then sets the state line and refresh tap and pushes the views
 * to AppWidgetManager. A system update asks GameDataReqService for fresh data, tagged with this
 * widget's internal type ordinal.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.AppWidgetHelper.OpenGameScene
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.google.gson.Gson

/**
 * What the six providers share: the reply cache, the server request on a system update, the
 * state line (not logged in / network error / loading) and the refresh and open-game taps.
 */
abstract class ReplyAppWidget<T : BaseWidgetReply>(
    private val replyClass: Class<T>,
    private val layoutId: Int
) : BaseAppWidget<T>() {

    /** Draws the reply's content into views. */
    protected open fun bindContent(context: Context, views: RemoteViews, appWidgetId: Int, reply: T) {
    }

    /** Binds the taps that open the game: at the reply's default jump. */
    protected open fun bindOpenGame(context: Context, views: RemoteViews, appWidgetId: Int, reply: T?) {
        // The default request code base is the friend widget's open-game base, so providers
        // without their own bindOpenGame differ only by appWidgetId.
        AppWidgetHelper.bindOpenGameEvent(
            context, AppWidgetHelper.REQ_CODE_FRIEND_WIDGET_OPEN_GAME + appWidgetId, false, views,
            OpenGameScene.UNIVERSAL, reply
        )
    }

    /**
     * The enum constant's name is the type string, so renaming a constant changes it.
     */
    override fun getWidgetTypeStr(): String = getWidgetInternalType().name

    /**
     * appWidgetId is ignored: every widget of one reply class reads the same cache entry, keyed by
     * the class.
     */
    override fun getCacheRsp(appWidgetId: Int): String = WidgetConfigSaver.readReply(replyClass)

    override fun deserializeReply(str: String?): T? {
        // Null, empty or whitespace-only input gives null without calling Gson; malformed JSON is
        // not caught here.
        return if (str.isNullOrBlank()) null else Gson().fromJson(str, replyClass)
    }

    override fun onSystemUpdateReq(cur: Int) {
        // Without a context no request is made.
        val ctx = context ?: return
        // The ordinal is sent as an int extra, so the receiver depends on the declaration order of
        // WidgetInternalType.
        GameDataReqService.doRequestData(
            ctx, Intent().putExtra("from", "system").putExtra("widget_type_ordinal", getWidgetInternalType().ordinal)
        )
    }

    override fun fallbackDefaultContent(content: String?, cur: Int, from: String?): String? {
        // Blank pushed content falls back to the cached reply, which itself reads as an empty
        // string when nothing was cached.
        return if (content.isNullOrBlank()) getCacheRsp(cur) else content
    }

    override fun getRemoteViews(
        context: Context, isNotLogin: Boolean, cur: Int, widgetReply: T?, showLoadingStatus: Boolean, from: String?
    ): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        // With no reply the layout is returned as inflated, with none of the subclass's content
        // drawn.
        if (widgetReply != null) {
            bindContent(context, views, cur, widgetReply)
        }
        return views
    }

    override fun onBindRemoteViewEvent(
        isNotLogin: Boolean, showLoadingStatus: Boolean, views: RemoteViews, context: Context,
        appWidgetId: Int, isNetError: Boolean, from: String?
    ) {
        // Order decides priority: not logged in beats network error, which beats loading. For
        // example, being logged out while offline shows the no-auth text. 0 means no state line.
        val state = when {
            isNotLogin -> R.string.widget_state_no_auth
            isNetError -> R.string.widget_state_net_error
            showLoadingStatus -> R.string.widget_state_loading
            else -> 0
        }
        if (state != 0) {
            views.setTextViewText(R.id.tv_widget_state, context.getString(state))
            views.setViewVisibility(R.id.tv_widget_state, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.tv_widget_state, View.GONE)
        }
        // The refresh icon follows the network error flag alone, whichever state text won.
        views.setViewVisibility(R.id.iv_net_error_refresh, if (isNetError) View.VISIBLE else View.GONE)
        AppWidgetHelper.bindRefreshEvent(context, appWidgetId, views, getWidgetInternalType(), isNetError, showLoadingStatus)
        // When logged out, the open-game tap uses the no-auth request code, the UNIVERSAL scene
        // and no reply, and the subclass's bindOpenGame is skipped.
        if (isNotLogin) {
            AppWidgetHelper.bindOpenGameEvent(
                context, AppWidgetHelper.REQ_CODE_NO_AUTH + appWidgetId,
                getWidgetType() == WidgetCommonType.WidgetType.TYPE_FRIEND_SMALL, views, OpenGameScene.UNIVERSAL, null
            )
        } else {
            bindOpenGame(context, views, appWidgetId, widgetReply)
        }
        // The views are pushed here, so every change to them has to happen before this call.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
    }
}
