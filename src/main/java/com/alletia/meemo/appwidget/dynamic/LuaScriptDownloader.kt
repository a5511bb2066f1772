/*
 * Keeps local copies of the scripts listed by the widget config under files/lua/, checking at most
 * once per configured interval. The check time is stored before parsing, so an empty or unparsable
 * list also waits a full interval. A listed script is downloaded on AsyncRunner with OkHttp when
 * its file is missing or its MD5 differs, and it is written only when the downloaded bytes match
 * the listed MD5. Each failure is logged and that entry skipped.
 */
package com.alletia.meemo.appwidget.dynamic

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.utils.AsyncRunner
import com.alletia.meemo.utils.MMKVUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest

/**
 * Fetches the override scripts the widget config lists ("lua_scripts": [{path, url, md5}]) into
 * files/lua/, at most once per "lua_update_interval" ms.
 */
object LuaScriptDownloader {
    private const val TAG = "LuaScriptDownloader"
    private const val KEY_LAST_CHECK = "lua_last_check"

    class Script {
        var path: String? = null
        var url: String? = null
        var md5: String? = null
    }

    fun checkAndUpdate(context: Context) {
        val now = System.currentTimeMillis()
        // The default interval is one hour; a stored time in the future makes the difference
        // negative, which also skips the check.
        if (now - MMKVUtil.decodeLong(KEY_LAST_CHECK, 0L) < WidgetConfigMgr.optLong("lua_update_interval", 3600_000L)) {
            return
        }
        MMKVUtil.encodeLong(KEY_LAST_CHECK, now)
        val json = WidgetConfigMgr.optString("lua_scripts", "")
        if (json.isEmpty()) {
            return
        }
        val scripts: List<Script> = try {
            // The anonymous TypeToken subclass keeps the List element type, which Gson needs to
            // build Script objects.
            Gson().fromJson(json, object : TypeToken<List<Script>>() {}.type)
        } catch (e: Throwable) {
            TLog.e(TAG, "bad lua_scripts: ${e.message}")
            return
        }
        val dir = File(context.filesDir, "lua")
        AsyncRunner.execute {
            val client = OkHttpClient()
            for (s in scripts) {
                // Entries without a path or url are skipped.
                val path = s.path ?: continue
                val url = s.url ?: continue
                val target = File(dir, path)
                // An entry without an md5 never matches, so it is downloaded on every check and
                // then dropped by the comparison after the download.
                if (target.isFile && md5(target.readBytes()) == s.md5) {
                    continue
                }
                try {
                    // use closes the response on every path, including the throw for a non-2xx
                    // status.
                    val bytes = client.newCall(Request.Builder().url(url).build()).execute().use {
                        if (!it.isSuccessful) throw IllegalStateException("http ${it.code}")
                        it.body!!.bytes()
                    }
                    if (md5(bytes) != s.md5) {
                        TLog.e(TAG, "md5 mismatch for $path")
                        continue
                    }
                    // Creates the folders named in path; for example, "a/b.lua" needs files/lua/a.
                    target.parentFile?.mkdirs()
                    target.writeBytes(bytes)
                    TLog.i(TAG, "updated $path")
                } catch (e: Throwable) {
                    TLog.e(TAG, "download $path failed: ${e.message}")
                }
            }
        }
    }

    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
