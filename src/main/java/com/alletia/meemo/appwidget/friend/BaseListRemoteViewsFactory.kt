/*
 * Builds the rows of a home-screen friend-list widget from a JSON friend list carried in the
 * service intent. onCreate parses the list and reads the image timeout from remote config. It then
 * warms the image cache, blocking for a bounded time when it is off the main thread, and enables
 * the Lua render guard. getViewAt renders each row through an optional Lua script and falls back
 * to buildItemView, which fetches avatar, badge and highlight bitmaps synchronously. Fetches made
 * after a completed blocking preload use a 1000 ms timeout. The companion's static hash and
 * timestamp let factory instances in the same process skip preloading identical data close
 * together.
 */
package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.DrawableIds
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.WidgetResIds
import com.alletia.meemo.appwidget.WidgetStringIds
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.dynamic.WidgetPatchConfig
import com.alletia.meemo.appwidget.image.ImageUtil
import com.alletia.meemo.appwidget.util.ColorUtil
import com.alletia.meemo.appwidget.util.TimeUtil
import com.alletia.meemo.utils.AsyncRunner
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import lua.LuaCallGuard
import lua.LuaScriptEngine

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua

/**
 * Holds the widget's only copy of the friend list; onDataSetChanged does not re-read the intent,
 * so getCount and getViewAt keep serving what onCreate parsed.
 */
abstract class BaseListRemoteViewsFactory(private val context: Context, private val intent: Intent) :
    RemoteViewsService.RemoteViewsFactory {

    /**
     * Stays null when the extra is missing or parsing throws; getCount then reports 0 and
     * getViewAt returns blank rows.
     */
    private var friendList: List<WidgetFriend>? = null
    /**
     * Chooses between the small and regular item layouts, click targets and divider handling; read
     * from the "small_widget" extra.
     */
    private var isSmallWidget: Boolean = false
    /**
     * Defaults to 0 when the "widgetId" extra is absent; here it is only written to the log.
     */
    private var appWidgetId: Int? = null
    /**
     * Stays 0 until onCreate reads the dimension, which happens before preloadImages so preloaded
     * avatars are requested at the same size used in buildItemView.
     */
    private var avatarSize: Int = 0

    /** Widget 专属的图片加载超时时间（ms），从远程配置 glide_timeout 加载 */
    private var imageTimeoutMs: Int = 5000

    // 调试开关
    private var logPosition = false
    /**
     * logSuccess gates the per-row avatar success log and logPosition the per-row position logs;
     * both start false and are only read in this class.
     */
    private var logSuccess = false

    /** Lua 渲染保护 */
    private val renderGuard = LuaCallGuard("bind_friend_item")

    // 预加载完成标志，完成后创建 RemoteViews 时使用更短的超时
    private var preloadDone = false

    /**
     * The order matters: getData fills friendList and isSmallWidget, loadTimeoutConfig and
     * avatarSize are read by the preload tasks, and preloadImages needs all three. Any throw
     * aborts the remaining steps, including enabling renderGuard, and is only logged.
     */
    override fun onCreate() {
        try {
            TLog.d(TAG, "RemoteViewsFactory onCreate ${Thread.currentThread().name}")
            getData()
            loadTimeoutConfig()
            avatarSize = context.resources.getDimensionPixelOffset(R.dimen.list_item_header_width)
            preloadImages()
            TLog.d(
                TAG,
                "RemoteViewsFactory onCreate, timeoutInMs:$imageTimeoutMs ${Thread.currentThread().name}"
            )
            // 打开渲染保护
            renderGuard.enable()
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    /**
     * Shown by the host while getViewAt is still producing a row, which can take up to the image
     * timeout for each synchronous fetch.
     */
    override fun getLoadingView(): RemoteViews {
        return RemoteViews(context.packageName, WidgetResIds.loadingLayout)
    }

    /**
     * Any failure, whether an out-of-range position, a null list or an exception while binding,
     * falls through to an empty item layout of the right size rather than propagating to the host.
     */
    override fun getViewAt(position: Int): RemoteViews {
        try {
            val data = friendList
            if (data != null && position in data.indices) {
                val friend = data[position]
                if (WidgetPatchConfig.enableBaseListLua()) {
                    // A null from the Lua path (feature off, no script, call rejected or result
                    // not a RemoteViews) drops through to the native builder.
                    tryRenderWithLua(friend, position)?.let { return it }
                }
                return buildItemView(friend, position)
            }

            TLog.e(TAG, "getViewAt invalid position:$position size:${data?.size}")
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "getViewAt ${Thread.currentThread().name}", e)
        }

        TLog.e(TAG, "getViewAt return default view, position:$position")

        // The empty layout has no fill-in intent, so tapping such a row carries no uid.
        return if (isSmallWidget) {
            RemoteViews(context.packageName, WidgetResIds.smallItemLayout)
        } else {
            RemoteViews(context.packageName, WidgetResIds.itemLayout)
        }
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Ids equal positions, so they are stable only as long as the list order is unchanged, which
     * holds because friendList is never reloaded after onCreate.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Disables the Lua guard that onCreate enabled and flushes logs if configured; errors are
     * swallowed.
     */
    override fun onDestroy() {
        TLog.w(TAG, "onDestroy ")
        try {
            // 关闭渲染保护
            renderGuard.disable()
            // 按配置同步 TLog
            WidgetConfigMgr.syncTLogIfConfig()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Disabling then re-enabling gives each refresh round a fresh guard state.
     */
    override fun onDataSetChanged() {
        TLog.i(TAG, "onDataSetChanged friendList:${friendList?.size} ${Thread.currentThread().name}")
        // 重新打开本轮渲染保护。
        renderGuard.disable()
        renderGuard.enable()
    }

    override fun getCount(): Int {
        TLog.d(TAG, "getCount:${friendList?.size} ${Thread.currentThread().name}")
        // A null list counts as empty.
        return friendList?.size ?: 0
    }

    /** 构建单个列表项的 RemoteViews */
    private fun buildItemView(friend: WidgetFriend, position: Int): RemoteViews {
        val layoutId = if (isSmallWidget) {
            WidgetResIds.smallItemLayout
        } else {
            WidgetResIds.itemLayout
        }
        val v = RemoteViews(context.packageName, layoutId)

        bindFriendFields(v, friend, position)

        // 加载头像
        try {
            // Example: with imageTimeoutMs 10000, a row built before a blocking preload completes
            // waits up to 10000 ms; after preloadDone it waits only 1000 ms, since the image
            // should already be cached.
            val bitmap = CloudInfinite.syncGetBitmap(
                context,
                friend.avatar,
                avatarSize,
                preloadDone,
                WidgetImageFailedScene.FRIEND_LIST_AVATAR,
                if (preloadDone) 1000 else imageTimeoutMs
            )
            if (bitmap != null) {
                if (logSuccess) {
                    TLog.d(TAG, "getCustomView  success:${friend.nickname} ${friend.avatar}")
                }
                v.setImageViewBitmap(IdRes.avatar, bitmap)
            } else {
                TLog.e(TAG, "getCustomView  failed:${friend.nickname} ${friend.avatar}")
                // A null bitmap and a thrown error both end in the same rounded default avatar.
                setFallbackAvatar(avatarSize, v)
            }
        } catch (t: Throwable) {
            setFallbackAvatar(avatarSize, v)
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }

        // Next, we set a fill-intent which will be used to fill-in the pending intent template
        // that is set on the collection view.
        val fillInIntent = Intent().apply {
            // The host merges these extras into the collection's pending-intent template, so the
            // click handler receives the row position and the friend's uid.
            putExtra("item_pos", position)
            putExtra("uid", friend.uid)
        }
        val clickId = if (isSmallWidget) {
            IdRes.smallItemRoot
        } else {
            IdRes.itemRoot
        }

        // The click target must match the root of the chosen layout, hence the same size check as
        // for the layout.
        v.setOnClickFillInIntent(clickId, fillInIntent)

        if (logPosition) {
            TLog.d(TAG, "getCustomView  position:$position ${Thread.currentThread().name}")
        }
        return v
    }

    /** 绑定好友数据字段：昵称、关系图标、在线状态等 */
    private fun bindFriendFields(v: RemoteViews, friend: WidgetFriend, position: Int) {
        // Every view below is set explicitly on each call because the RemoteViews starts from a
        // fresh layout.
        v.setTextViewText(IdRes.nickname, friend.nickname)

        // 分隔线
        val data = friendList
        // Example: for 5 friends, position 4 gives 4 + 1 == 5, so only the last row hides its
        // divider; small widgets never touch the divider.
        if (!isSmallWidget && data != null && data.size == position + 1) {
            // 最后一个元素不展示
            v.setViewVisibility(IdRes.divider, View.INVISIBLE)
        } else if (!isSmallWidget) {
            v.setViewVisibility(IdRes.divider, View.VISIBLE)
        }

        // 关系图标
        if (friend.relationValue != FriendRelation.WIDGET_FRIEND_RELATION_UNKNOWN) {
            v.setViewVisibility(IdRes.relationIcon, View.VISIBLE)
            // Mapped relations give a drawable id, unmapped ones fall back to the brother icon,
            // and WIDGET_SVR_CFG gives -1.
            val iconId = relationIconRes(friend)
            // -1 is produced only by the WIDGET_SVR_CFG entry, so only server-configured relations
            // download their icon from badgeUrl.
            if (iconId == -1) {
                // 服务端配置的关系：从 badgeUrl 加载图标
                val bitmap = CloudInfinite.syncGetBitmap(
                    context,
                    friend.badgeUrl,
                    Int.MIN_VALUE,
                    preloadDone,
                    WidgetImageFailedScene.FRIEND_BADGE,
                    if (preloadDone) 1000 else imageTimeoutMs
                )
                // A failed badge download hides the icon instead of showing a placeholder.
                if (bitmap != null) {
                    v.setViewVisibility(IdRes.relationIcon, View.VISIBLE)
                    v.setImageViewBitmap(IdRes.relationIcon, bitmap)
                } else {
                    TLog.w(TAG, "bitmap is null for ${friend.nickname}")
                    v.setViewVisibility(IdRes.relationIcon, View.INVISIBLE)
                }
            } else {
                // For locally mapped relations a gold flag of 1 replaces the relation icon with
                // the gold badge.
                if (friend.hasGold == 1) {
                    v.setImageViewResource(IdRes.relationIcon, DrawableIds.goldBadge)
                } else {
                    v.setImageViewResource(IdRes.relationIcon, iconId)
                }
            }
        } else {
            // 未知关系：有金色标识时显示金色图标
            if (friend.hasGold == 1) {
                // Unknown relations still show an icon when the friend has the gold flag.
                v.setViewVisibility(IdRes.relationIcon, View.VISIBLE)
                v.setImageViewResource(IdRes.relationIcon, DrawableIds.goldBadge)
            } else {
                v.setViewVisibility(IdRes.relationIcon, View.INVISIBLE)
            }
        }
        // highlightIcon is compared by emptiness only, so it must be non-null; the fetch size
        // matches the one used by preloadHighlight.
        if (friend.highlightIcon.isNotEmpty()) {
            // 加载高亮图标
            val highlightIconSize = context.resources.getDimensionPixelSize(R.dimen.x50)
            val highlightIcon = CloudInfinite.syncGetBitmap(
                context,
                friend.highlightIcon,
                highlightIconSize,
                preloadDone,
                WidgetImageFailedScene.FRIEND_BADGE,
                if (preloadDone) 1000 else imageTimeoutMs
            )
            // The slot is shown whenever a URL exists, with the default drawable standing in when
            // the download fails.
            v.setViewVisibility(IdRes.highlightIcon, View.VISIBLE)
            if (highlightIcon != null) {
                // 显示高亮图标
                v.setImageViewBitmap(IdRes.highlightIcon, highlightIcon)
            } else {
                // 显示默认图标
                v.setImageViewResource(IdRes.highlightIcon, DrawableIds.highlightDefault)
            }
        } else {
            v.setViewVisibility(IdRes.highlightIcon, View.INVISIBLE)
        }

        // 在线状态
        val pair = buildOnlineStatus(friend, context.resources.getColor(R.color.appwidget_list_time_color))
        // The default colour passed in is used only when a server-configured colour fails to
        // parse.
        val statusColor = pair.first
        val statusText = pair.second

        v.setTextViewText(IdRes.onlineStatus, statusText)
        v.setTextColor(IdRes.onlineStatus, statusColor)
    }

    /** 关系类型 -> 图标资源 ID 映射 */
    private val relationIconMap = mapOf(
        FriendRelation.WIDGET_FRIEND_RELATION_LOVER to DrawableIds.relationLover,
        FriendRelation.WIDGET_FRIEND_RELATION_BROTHER to DrawableIds.relationBrother,
        FriendRelation.WIDGET_FRIEND_RELATION_SISTER to DrawableIds.relationSister,
        FriendRelation.WIDGET_FRIEND_RELATION_FRIEND to DrawableIds.relationFriend,
        FriendRelation.WIDGET_FRIEND_RELATION_FAMILY to DrawableIds.relationFamily,
        FriendRelation.WIDGET_CORPS_MEMBER to DrawableIds.relationFamily,
        FriendRelation.WIDGET_RECENT_TEAMMATE to DrawableIds.relationFamily,
        FriendRelation.WIDGET_SVR_CFG to -1
    )

    /**
     * Relations missing from relationIconMap, other than UNKNOWN which the caller handles, show
     * the brother icon.
     */
    private fun relationIconRes(friend: WidgetFriend): Int {
        return relationIconMap[friend.relationValue] ?: DrawableIds.relationBrother
    }

    /** 根据在线状态返回 (颜色, 状态文案) */
    private fun buildOnlineStatus(friend: WidgetFriend, defaultColor: Int): Pair<Int, String> {
        // Fixed online types use local colours and strings, WIDGET_ONLINE_SVR_CFG takes colour and
        // text from the friend record, and every other value shows the time since lastLoginTime.
        // That value is multiplied by 1000, so it is stored in seconds, and its colour depends on
        // the widget size.
        return when (friend.onlineValue) {
            OnlineType.WIDGET_ONLINE_TYPE_IDLE -> {
                context.resources.getColor(R.color.appwidget_idle_color) to context.getString(WidgetStringIds.onlineIdle)
            }
            OnlineType.WIDGET_ONLINE_TYPE_GAMING -> {
                context.resources.getColor(R.color.appwidget_gaming_color) to context.getString(WidgetStringIds.onlineGaming)
            }
            OnlineType.WIDGET_ONLINE_TYPE_VISIT_HOMESTEAD -> {
                context.resources.getColor(R.color.appwidget_idle_color) to context.getString(WidgetStringIds.visitHomestead)
            }
            OnlineType.WIDGET_ONLINE_TYPE_BEVISIT_HOMESTEAD -> {
                context.resources.getColor(R.color.appwidget_idle_color) to context.getString(WidgetStringIds.beVisitHomestead)
            }
            OnlineType.WIDGET_ONLINE_TYPE_WOW_GAMING -> {
                context.resources.getColor(R.color.appwidget_gaming_color) to context.getString(WidgetStringIds.wowGaming)
            }
            OnlineType.WIDGET_ONLINE_SVR_CFG -> {
                (ColorUtil.parseColor(friend.onlineColor) ?: defaultColor) to friend.onlineStatusTxt
            }
            else -> {
                (if (isSmallWidget) context.resources.getColor(R.color.appwidget_list_time_color) else context.resources.getColor(R.color.appwidget_list_holo_light_1)) to
                        TimeUtil.getIntervalFestival(context, friend.lastLoginTime * 1000)
            }
        }
    }

    /** 从 intent 读取好友列表数据 */
    private fun getData() {
        // Reads all intent extras in one pass; the finally block flushes logs whether or not
        // parsing succeeded.
        try {
            val gson = Gson()
            val type = object : TypeToken<ArrayList<WidgetFriend>>() {}.type
            val friendListData = intent.getStringExtra("friend_list_data")
            isSmallWidget = intent.getBooleanExtra("small_widget", false)
            appWidgetId = intent.getIntExtra("widgetId", 0)
            // Gson returns null for a null JSON string, so a missing extra leaves friendList null
            // without throwing.
            friendList = gson.fromJson(friendListData, type)
            TLog.w(
                TAG,
                "getData friendList size: ${friendList?.size} isSmallWidget:$isSmallWidget " +
                        "content length: ${friendListData?.length} appWidgetId:$appWidgetId"
            )

            // 补充一次上报
            reportCall()
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "getData", e)
        } finally {
            try {
                WidgetConfigMgr.syncTLogIfConfig()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends at most one "remote_service" event per calendar day, judged by the timestamp stored
     * under "last_report_time"; the callback is given that same key.
     */
    private fun reportCall() {
        try {
            // A true value for this config key turns reporting off.
            if (WidgetConfigMgr.optBool("report_rs_call", false)) {
                TLog.d(TAG, "remote disable")
                return
            }

            val lastReportTime = MMKVUtil.decodeLong("last_report_time", 0L)
            // A stored value of 0 (never reported) is not today, so the first call reports.
            val today = DateUtils.isToday(lastReportTime)
            if (today) {
                TLog.i(TAG, "last report key")
                return
            }
            ReportUtil.reportEvent(
                "ei",
                mapOf("name" to "remote_service"),
                callback = ReportKeyCallback("last_report_time")
            )
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /** 加载超时配置 */
    private fun loadTimeoutConfig() {
        // Example: no config gives 10000 ms, a configured 1500 is below the 2000 floor and becomes
        // 5000, and 3000 is kept.
        imageTimeoutMs = WidgetConfigMgr.optInt("glide_timeout", 10000)
        if (imageTimeoutMs < 2000) {
            imageTimeoutMs = 5000
        }
    }

    /**
     * 判断当前数据是否与上次预加载相同。
     * 当多个 BaseListRemoteViewsFactory 实例对同一份数据同时触发 preloadImages 时，
     * 后续请求会跳过，避免重复下载同一批图片。
     *
     * 可通过远程配置 preload_dedup_interval 调整去重间隔（ms），默认 3000ms。
     * 设为 0 可完全关闭去重。
     */
    private fun isDuplicatePreload(friends: List<WidgetFriend>): Boolean {
        // A value of 0 or less turns deduplication off entirely.
        val dedupMs = WidgetConfigMgr.optInt("preload_dedup_interval", 3000).toLong()
        if (dedupMs <= 0) return false

        // The fingerprint is seeded with the list size and covers only avatar, badge and highlight
        // URLs, so lists that differ only in names or statuses count as the same data.
        val dataHash = friends.fold(friends.size) { acc, f ->
            ((acc * 31 + f.avatar.hashCode()) * 31 + f.badgeUrl.hashCode()) * 31 + f.highlightIcon.hashCode()
        }
        val now = System.currentTimeMillis()
        val lastTime = lastPreloadTime.get()
        val lastHash = lastPreloadHash.get()

        // When this returns true, preloadImages returns before setting preloadDone, so this
        // instance keeps the full imageTimeoutMs in its row fetches.
        if (dataHash == lastHash && (now - lastTime) < dedupMs) {
            TLog.d(TAG, "preloadImages skip: same data preloaded ${now - lastTime}ms ago")
            return true
        }
        // 记录本次预加载状态（无论并发都记录，后续可快速跳过）
        lastPreloadHash.set(dataHash)
        // Hash and time are written whenever the preload is not skipped, so the window restarts
        // from the latest real preload.
        lastPreloadTime.set(now)
        return false
    }

    /**
     * 设置默认头像
     */
    private fun setFallbackAvatar(avatarSize: Int, v: RemoteViews) {
        // Decodes the bundled default avatar on every fallback and clips it to the avatar size so
        // it matches downloaded avatars.
        val defaultAvatarBitmap =
            BitmapFactory.decodeResource(context.resources, DrawableIds.defaultAvatar)
        val clipImage =
            ImageUtil.createRoundedRectBitmap(defaultAvatarBitmap, avatarSize)
        v.setImageViewBitmap(IdRes.avatar, clipImage)
    }

    /** 预加载头像和角标图片 */
    private fun preloadImages() {
        // Disabled or empty preloads leave preloadDone false, so row fetches keep the longer
        // timeout.
        if (!WidgetConfigMgr.optBool("preload_images", true)) {
            TLog.d(TAG, "preloadImages disabled by config")
            return
        }
        val friends = friendList
        if (friends.isNullOrEmpty()) {
            TLog.d(TAG, "preloadImages skip: friendList is empty")
            return
        }

        // Deduplication runs before any task is submitted, so a skipped call starts no downloads.
        if (isDuplicatePreload(friends)) {
            return
        }

        val imageCount = countImages(friends)

        // 主线程上不等待图片下载，只提交预热任务；getViewAt 仍会同步取图。
        if (Looper.myLooper() == Looper.getMainLooper() &&
            WidgetConfigMgr.optBool("preload_skip_await_on_main", true)
        ) {
            // On the main thread the tasks run without a latch and preloadDone stays false, so row
            // fetches still wait up to imageTimeoutMs.
            TLog.w(
                TAG,
                "preloadImages warm up only on main thread: ${friends.size} friends, $imageCount images"
            )
            submitPreloadTasks(friends, null)
            return
        }

        val startTime = System.currentTimeMillis()
        // The latch count must equal the number of tasks submitTasks starts, which is why
        // countImages repeats its conditions exactly.
        val ownLatch = CountDownLatch(imageCount)
        // 预加载最长等待时间（默认 2000ms）
        val preloadTimeoutMs = WidgetConfigMgr.optInt("preload_timeout", 2000).toLong()

        TLog.d(
            TAG,
            "preloadImages start: ${friends.size} friends, $imageCount images, " +
                    "timeout:${preloadTimeoutMs}ms"
        )

        submitPreloadTasks(friends, ownLatch)

        try {
            // The wait is capped by preload_timeout (default 2000 ms); tasks still running after
            // that keep downloading in the background.
            val allDone = ownLatch.await(preloadTimeoutMs, TimeUnit.MILLISECONDS)
            val elapsed = System.currentTimeMillis() - startTime
            TLog.d(
                TAG,
                "preloadImages done: allDone=$allDone, remaining=${ownLatch.count}, " +
                        "elapsed=${elapsed}ms"
            )
        } catch (e: InterruptedException) {
            TLog.w(TAG, "preloadImages interrupted")
            // Restores the interrupt flag that await cleared so callers can still see the
            // interruption.
            Thread.currentThread().interrupt()
        }
        // Set even on timeout or interrupt, so later row fetches use the short 1000 ms timeout
        // whether or not every image arrived.
        preloadDone = true
    }

    /**
     * 统计所有需要加载的图片数量（avatar + badge + highlightIcon）
     */
    private fun countImages(friends: List<WidgetFriend>): Int {
        // Example: 3 friends, one with a server-configured relation and a badge URL and two with
        // highlight icons, give 3 + 1 + 2 = 6.
        var count = 0
        for (friend in friends) {
            count++ // avatar
            if (friend.relationValue == FriendRelation.WIDGET_SVR_CFG && friend.badgeUrl.isNotEmpty()) {
                count++ // badge
            }
            if (friend.highlightIcon.isNotEmpty()) {
                count++ // highlightIcon
            }
        }
        return count
    }

    private fun tryRenderWithLua(friend: WidgetFriend, position: Int): RemoteViews? {
        // The script is loaded through the engine on every row; a missing script disables the Lua
        // path for that row.
        val script = LuaScriptEngine.loadScript(context, "widget/friend_list_render.lua") ?: return null
        // Arguments are passed in a fixed order (context, friend, position, small flag, list size,
        // avatar size, preloadDone), which the script's renderItem must accept in that order.
        val result = LuaScriptEngine.callFunction(
            renderGuard,
            script,
            "renderItem",
            LuaValue.varargsOf(
                arrayOf(
                    CoerceJavaToLua.coerce(context),
                    CoerceJavaToLua.coerce(friend),
                    LuaValue.valueOf(position),
                    LuaValue.valueOf(isSmallWidget),
                    LuaValue.valueOf(friendList?.size ?: 0),
                    LuaValue.valueOf(avatarSize),
                    LuaValue.valueOf(preloadDone)
                )
            ),
            { }
        ) ?: return null
        // Any first return value that is not a RemoteViews becomes null, sending the row to the
        // native builder.
        val view = result.arg1().touserdata() as? RemoteViews
        if (view != null && logPosition) {
            TLog.d(TAG, "Lua rendered position:$position ${Thread.currentThread().name}")
        }
        return view
    }

    /**
     * State here is shared by all factory instances in the process, which is what lets separate
     * widgets deduplicate preloads.
     */
    companion object {
        private const val TAG = "ListWidgetService"

        /** 上次预加载的数据指纹，用于去重 */
        private val lastPreloadHash = AtomicInteger(0)
        /** 上次预加载的时间戳，用于去重 */
        private val lastPreloadTime = AtomicLong(0L)

        /** 预加载头像 */
        private fun preloadAvatar(self: BaseListRemoteViewsFactory, friend: WidgetFriend, latch: CountDownLatch?) {
            // Only warms the cache: the bitmap is discarded and failures are logged, never
            // rethrown.
            try {
                CloudInfinite.syncGetBitmap(
                    self.context,
                    friend.avatar,
                    self.avatarSize,
                    failedScene = WidgetImageFailedScene.FRIEND_LIST_AVATAR,
                    timeoutInMs = self.imageTimeoutMs
                )
            } catch (e: Throwable) {
                TLog.w(TAG, "preload avatar failed: ${friend.nickname} ${e.message}")
            } finally {
                // Counting down in finally gives exactly one count per task whether the fetch
                // succeeds, fails or throws.
                latch?.countDown()
            }
        }

        /** 预加载角标 */
        private fun preloadBadge(self: BaseListRemoteViewsFactory, friend: WidgetFriend, latch: CountDownLatch?) {
            try {
                // Uses Int.MIN_VALUE as the size, matching the badge fetch in bindFriendFields.
                CloudInfinite.syncGetBitmap(
                    self.context,
                    friend.badgeUrl,
                    Int.MIN_VALUE,
                    failedScene = WidgetImageFailedScene.FRIEND_BADGE,
                    timeoutInMs = self.imageTimeoutMs
                )
            } catch (e: Throwable) {
                TLog.w(TAG, "preload badge failed: ${friend.nickname} ${e.message}")
            } finally {
                // Same one-count-per-task rule as preloadAvatar.
                latch?.countDown()
            }
        }

        /** 预加载高亮图标 */
        private fun preloadHighlight(self: BaseListRemoteViewsFactory, friend: WidgetFriend, highlightIconSize: Int, latch: CountDownLatch?) {
            try {
                // The size is supplied by submitPreloadTasks, from the same dimension that
                // bindFriendFields uses for the highlight icon.
                CloudInfinite.syncGetBitmap(
                    self.context,
                    friend.highlightIcon,
                    highlightIconSize,
                    failedScene = WidgetImageFailedScene.FRIEND_BADGE,
                    timeoutInMs = self.imageTimeoutMs
                )
            } catch (e: Throwable) {
                TLog.w(TAG, "preload highlightIcon failed: ${friend.nickname} ${e.message}")
            } finally {
                latch?.countDown()
            }
        }
    }

    /**
     * 异步提交图片预加载任务。
     *
     * @param friends 需要预加载图片的好友列表
     * @param latch 可选的 CountDownLatch，传 null 则仅预热缓存不阻塞主线程
     */
    private fun submitPreloadTasks(friends: List<WidgetFriend>, latch: CountDownLatch?) {
        // Resolves the highlight size once, outside the loop, instead of once per friend.
        val highlightIconSize = context.resources.getDimensionPixelSize(R.dimen.x50)
        for (friend in friends) {
            // Each image gets its own async task, so one slow download does not delay the others.
            AsyncRunner.execute { preloadAvatar(this, friend, latch) }

            // The conditions must stay identical to those in countImages; a mismatch leaves the
            // latch waiting until its timeout or counts down too few times.
            if (friend.relationValue == FriendRelation.WIDGET_SVR_CFG && friend.badgeUrl.isNotEmpty()) {
                AsyncRunner.execute { preloadBadge(this, friend, latch) }
            }

            if (friend.highlightIcon.isNotEmpty()) {
                AsyncRunner.execute { preloadHighlight(this, friend, highlightIconSize, latch) }
            }
        }
    }
}
