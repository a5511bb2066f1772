package com.alletia.flutter.im

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil

/**
 * Keeps the push token and binds it to the logged-in user, once for each user and token.
 */
object PushTokenMgr {
    private const val KEY_TOKEN = "push_token"
    private const val KEY_BOUND = "push_token_bound"

    fun reportPushToken(context: Context, token: String) {
        MMKVUtil.encodeString(KEY_TOKEN, token)
        bindPushToken(context)
    }

    fun bindPushToken(context: Context) {
        val token = MMKVUtil.decodeString(KEY_TOKEN, "") ?: ""
        val openid = UserMgr.getInstance().openid
        // Nothing to bind before both the token and the login are known.
        if (token.isEmpty() || openid.isEmpty()) return
        val binding = "$openid:$token"
        if (MMKVUtil.decodeString(KEY_BOUND, "") == binding) return
        TLog.i("PushTokenMgr", "bind push token for $openid")
        ReportUtil.reportEvent("ei", hashMapOf("name" to "bind_push_token", "openid" to openid, "token" to token))
        MMKVUtil.encodeString(KEY_BOUND, binding)
    }
}
