package com.alletia.meemo.appwidget

import android.content.Context
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.utils.MMKVUtil
import com.google.gson.Gson

/**
 * The last reply of each kind, drawn when no fresh one comes with an update.
 */
object WidgetConfigSaver {
    fun cacheKey(replyClass: Class<*>) = "widget_reply_${replyClass.simpleName}"

    fun saveReply(context: Context, reply: BaseWidgetReply?) {
        reply ?: return
        MMKVUtil.encodeString(cacheKey(reply.javaClass), Gson().toJson(reply))
    }

    fun saveJson(replyClass: Class<*>, json: String) {
        MMKVUtil.encodeString(cacheKey(replyClass), json)
    }

    fun readReply(replyClass: Class<*>): String = MMKVUtil.decodeString(cacheKey(replyClass), "") ?: ""
}
