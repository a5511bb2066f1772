package com.alletia.avif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.alletia.common.log.TLog
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Blocking image fetch for widgets: memory cache, then disk cache, then an OkHttp download.
 */
object CloudInfinite {
    private const val TAG = "CloudInfinite"
    private const val DEFAULT_TIMEOUT_MS = 10000

    private val memory = LruCache<String, Bitmap>(64)
    private val client = OkHttpClient()

    /**
     * @param size target width and height in px; Int.MIN_VALUE keeps the original size
     * @param cacheFirst true once a preload has run, so a cached image is expected
     * @param timeoutInMs download timeout; 0 takes the default
     * @param keepAlpha keep the image's alpha channel when scaling
     */
    fun syncGetBitmap(
        context: Context,
        url: String?,
        size: Int,
        cacheFirst: Boolean = false,
        failedScene: WidgetImageFailedScene,
        timeoutInMs: Int = DEFAULT_TIMEOUT_MS,
        keepAlpha: Boolean = false
    ): Bitmap? {
        if (url.isNullOrBlank()) {
            return null
        }
        val key = "$url@$size"
        memory.get(key)?.let { return it }
        return try {
            val file = File(File(context.cacheDir, "widget_img"), md5(url))
            if (!file.isFile) {
                if (cacheFirst) {
                    TLog.d(TAG, "not preloaded: $url")
                }
                download(url, file, if (timeoutInMs > 0) timeoutInMs else DEFAULT_TIMEOUT_MS)
            }
            val decoded = BitmapFactory.decodeFile(file.path)
            if (decoded == null) {
                TLog.w(TAG, "$failedScene decode failed: $url")
                return null
            }
            val bitmap = if (size == Int.MIN_VALUE || (decoded.width == size && decoded.height == size)) {
                decoded
            } else {
                Bitmap.createScaledBitmap(decoded, size, size, true).also { it.setHasAlpha(keepAlpha || it.hasAlpha()) }
            }
            memory.put(key, bitmap)
            bitmap
        } catch (e: Throwable) {
            TLog.w(TAG, "$failedScene load failed: $url ${e.message}")
            null
        }
    }

    private fun download(url: String, target: File, timeoutMs: Int) {
        val call = client.newBuilder().callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
            .newCall(Request.Builder().url(url).build())
        call.execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("http ${response.code}")
            }
            target.parentFile?.mkdirs()
            val tmp = File(target.path + ".tmp")
            tmp.writeBytes(response.body!!.bytes())
            tmp.renameTo(target)
        }
    }

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
