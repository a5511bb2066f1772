/*
 * Supplies rows to a widget list from battle records that arrive as a JSON string extra on the
 * intent. getData parses that extra in onCreate and again in onDataSetChanged, and getCount and
 * getViewAt read the parsed list. They add a header row first when there is no highlight flag and
 * the list is non-empty. Each row is rendered by a Lua script when the patch config enables it,
 * and falls back to buildItemViews when the script is missing, fails or returns no RemoteViews.
 * The Lua call guard is enabled on create, cycled on each refresh and disabled on destroy.
 */
package com.alletia.meemo.appwidget.battle

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.ColorIds
import com.alletia.meemo.appwidget.DimenIds
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.WidgetResIds
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.dynamic.WidgetPatchConfig
import com.alletia.meemo.appwidget.util.ColorUtil

import lua.LuaCallGuard
import lua.LuaScriptEngine

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua

class BattleListRemoteViewsFactory(
    private val context: Context,
    private var intent: Intent?
) :
    RemoteViewsService.RemoteViewsFactory {

    companion object {
        private const val TAG = "BattleListWidgetService"
    }

    /**
     * Null until getData parses a list; a null or empty list gives zero rows.
     */
    private var records: MutableList<Battle.BRWidgetRecord>? = null

    /**
     * Pixel size of the medal icon, read in onCreate; it is used for both image fetches and is
     * also passed to the Lua renderer.
     */
    private var imageSize = 0

    /**
     * Read from the intent on each data load; when true, no header row is added.
     */
    private var hasHighlight: Boolean = false

    private val luaBinding = LuaCallGuard("bind_battle_item")

    override fun getCount(): Int {
        val itemCount = records?.size ?: 0
        // Example: three records without a highlight give four rows; with a highlight they give
        // three.
        return if (shouldShowLoadingItem()) {
            itemCount + 1
        } else {
            itemCount
        }
    }

    override fun getViewAt(position: Int): RemoteViews? {
        // Without a highlight, the first row is an extra header row
        if (shouldShowLoadingItem() && position == 0) {
            return RemoteViews(context.packageName, WidgetResIds.LAYOUT_BATTLE_HEADER)
        }
        // Shift past the header so that adapter position 1 maps to records[0].
        val index = if (shouldShowLoadingItem()) {
            position - 1
        } else {
            position
        }
        // Relies on getCount: a positive count means records is non-null, so index stays inside
        // the list.
        val item = records!![index]
        if (WidgetPatchConfig.enableBattleListLua()) {
            val luaView = tryRenderItemWithLua(item, index)
            if (luaView != null) {
                return luaView
            }
        }
        return buildItemViews(item, index)
    }

    override fun getItemId(position: Int): Long {
        // Ids are just the row position, so ids follow slots rather than particular records.
        return position.toLong()
    }

    override fun getLoadingView(): RemoteViews {
        val loadingResId = if (WidgetConfigMgr.optBool("new_item_loading", true)) {
            WidgetResIds.LAYOUT_ITEM_LOADING_NEW
        } else {
            WidgetResIds.LAYOUT_ITEM_LOADING
        }
        return RemoteViews(context.packageName, loadingResId)
    }

    override fun getViewTypeCount(): Int {
        // The header row and the item row are the two layouts built here.
        return 2
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun onCreate() {
        getData()
        imageSize =
            context.resources.getDimensionPixelSize(DimenIds.DIMEN_WIDGET_MEDAL_ICON)
        TLog.d(TAG, "onCreate")
        luaBinding.enable()
    }

    override fun onDataSetChanged() {
        TLog.d(TAG, "onDataSetChanged")
        getData()
        // Disable before enable so each data refresh gets a fresh Lua binding and the two calls
        // stay paired.
        luaBinding.disable()
        luaBinding.enable()
    }

    override fun onDestroy() {
        TLog.d(TAG, "onDestroy")
        // A failing disable is logged and swallowed so teardown always completes.
        try {
            luaBinding.disable()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun buildItemViews(item: Battle.BRWidgetRecord, position: Int): RemoteViews {
        val views = RemoteViews(context.packageName, WidgetResIds.LAYOUT_BATTLE_ITEM)
        views.setTextViewText(IdRes.ID_WIDGET_BR_ITEM_MAP_NAME, item.map)
        views.setTextViewText(IdRes.ID_WIDGET_BR_ITEM_TEAM_RANK, item.teamRank)
        views.setTextViewText(IdRes.ID_WIDGET_BR_ITEM_MATCH_PERFORM, item.matchPerform?.text ?: "")
        // The colour is only overridden when it is non-empty, and an unparseable value (parseColor
        // returning null) falls back to the default performance colour.
        if (item.matchPerform != null && item.matchPerform?.color != null && item.matchPerform?.color?.length!! > 0) {
            views.setTextColor(
                IdRes.ID_WIDGET_BR_ITEM_MATCH_PERFORM, ColorUtil.parseColor(item.matchPerform?.color!!)
                    ?: context.resources.getColor(ColorIds.COLOR_MATCH_PERFORM_DEFAULT)
            )
        }
        val highlightURL = item.highlightIcon
        // The highlight icon is shown only when the URL is non-empty and the synchronous fetch
        // returns a bitmap; otherwise it is hidden.
        if (highlightURL.isNotEmpty()) {
            val bitmap =
                CloudInfinite.syncGetBitmap(
                    context,
                    highlightURL,
                    imageSize,
                    false,
                    WidgetImageFailedScene.BATTLE_LIST,
                    0,
                    true
                )
            if (bitmap != null) {
                views.setImageViewBitmap(IdRes.ID_WIDGET_BR_ITEM_HIGHLIGHT_ICON, bitmap)
                views.setViewVisibility(IdRes.ID_WIDGET_BR_ITEM_HIGHLIGHT_ICON, View.VISIBLE)
            } else {
                views.setViewVisibility(IdRes.ID_WIDGET_BR_ITEM_HIGHLIGHT_ICON, View.GONE)
            }
        } else {
            views.setViewVisibility(IdRes.ID_WIDGET_BR_ITEM_HIGHLIGHT_ICON, View.GONE)
        }
        val segmentIcon = item.ratingChange?.segmentIcon
        // A failed segment icon fetch is only logged, which leaves the image view as the layout
        // defines it.
        if (!segmentIcon.isNullOrEmpty()) {
            val bitmap =
                CloudInfinite.syncGetBitmap(
                    context,
                    segmentIcon,
                    imageSize,
                    false,
                    WidgetImageFailedScene.BATTLE_LIST
                )
            if (bitmap != null) {
                views.setImageViewBitmap(IdRes.ID_WIDGET_BR_ITEM_SEG_ICON, bitmap)
            } else {
                TLog.e(TAG, "getBadging failed")
            }
        }
        // Missing rating data is treated as a change of 0.
        val change: Int = item.ratingChange?.changeRating ?: 0
        var textColor: Int
        val changeStr: String
        // Zero counts as a drop: 5 gives (+5) in the up colour, while 0 gives (0) and -3 gives
        // (-3) in the down colour.
        if (change > 0) {
            textColor = context.resources.getColor(ColorIds.COLOR_RATING_UP)
            changeStr = java.lang.String.format("(+%s)", change)
        } else {
            textColor = context.resources.getColor(ColorIds.COLOR_RATING_DOWN)
            changeStr = java.lang.String.format("(%s)", change)
        }
        views.setTextColor(
            IdRes.ID_WIDGET_BR_ITEM_CHANGE_RATING,
            textColor
        )
        views.setTextViewText(
            IdRes.ID_WIDGET_BR_ITEM_CHANGE_RATING,
            changeStr
        )
        // showType 0 shows the current rating at the medal name size. Any other value, including a
        // missing ratingChange, shows the date at the date size.
        if (item.ratingChange?.showType == 0) {
            views.setTextViewText(
                IdRes.ID_WIDGET_BR_ITEM_SEG_NAME,
                item.ratingChange?.curRating ?: ""
            )
            val fontSize = context.resources
                .getDimensionPixelSize(DimenIds.DIMEN_WIDGET_SIZE_MEDAL_NAME)
            views.setTextViewTextSize(
                IdRes.ID_WIDGET_BR_ITEM_SEG_NAME,
                TypedValue.COMPLEX_UNIT_PX,
                fontSize.toFloat()
            )
        } else {
            views.setTextViewText(
                IdRes.ID_WIDGET_BR_ITEM_SEG_NAME,
                item.ratingChange?.date ?: ""
            )
            val fontSize = context.resources
                .getDimensionPixelSize(DimenIds.DIMEN_WIDGET_SIZE_MEDAL_NAME_DATE)
            views.setTextViewTextSize(
                IdRes.ID_WIDGET_BR_ITEM_SEG_NAME,
                TypedValue.COMPLEX_UNIT_PX,
                fontSize.toFloat()
            )
        }
        val fillInIntent = Intent()
        // item_pos is the record index, not the adapter position, so it does not count the header
        // row; uid carries the map field.
        fillInIntent.putExtra("item_pos", position)
        fillInIntent.putExtra("uid", item.map)
        // This fill-in intent is merged into the click template set on the collection, so a tap on
        // the row sends these extras.
        views.setOnClickFillInIntent(IdRes.ID_WIDGET_BR_ITEM, fillInIntent)
        return views
    }

    private fun getData() {
        try {
            // With no intent, earlier data stays. A null extra makes Gson return null, which
            // empties the list, and a parse error is logged and keeps the previous records and
            // highlight flag.
            if (intent != null) {
                val dataString = intent!!.getStringExtra("battle_list_data")
                val type = object : TypeToken<MutableList<Battle.BRWidgetRecord>>() {}.type
                records = Gson().fromJson<MutableList<Battle.BRWidgetRecord>>(
                    dataString,
                    type
                )
                hasHighlight = intent!!.getBooleanExtra(
                    "battle_list_has_highlight", false
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    private fun shouldShowLoadingItem(): Boolean {
        // True only when there is no highlight and at least one record; getCount and getViewAt
        // both rely on it to add and then skip the header row.
        return !hasHighlight && !records.isNullOrEmpty()
    }

    private fun tryRenderItemWithLua(
        sourceData: Battle.BRWidgetRecord,
        position: Int
    ): RemoteViews? {
        return try {
            // A missing script yields null, so getViewAt falls back to buildItemViews.
            val globals = LuaScriptEngine.loadScript(context, "widget/battle_list_render.lua")
                ?: return null
            // renderItem receives the context, the record, its index and the icon pixel size; the
            // predicate accepts a result only when its first value is userdata.
            val result = LuaScriptEngine.callSafely(
                luaBinding,
                globals,
                "renderItem",
                LuaValue.varargsOf(
                    arrayOf(
                        CoerceJavaToLua.coerce(context),
                        CoerceJavaToLua.coerce(sourceData),
                        LuaValue.valueOf(position),
                        LuaValue.valueOf(imageSize)
                    )
                )
            ) { args -> args.arg1().isuserdata() }
            // Any first value that is not a RemoteViews becomes null, as does any thrown error,
            // and both lead to the Kotlin fallback.
            result?.arg1()?.touserdata() as? RemoteViews
        } catch (e: Throwable) {
            TLog.e(TAG, "tryRenderItemWithLua error", e)
            null
        }
    }
}
