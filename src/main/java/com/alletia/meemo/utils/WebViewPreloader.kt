package com.alletia.meemo.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

/** Creates one WebView early, so the first page the app opens starts faster. */
object WebViewPreloader {
    private var preloaded: WebView? = null

    @JvmStatic
    fun preload(context: Context) {
        val appContext = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            if (preloaded == null) {
                preloaded = WebView(appContext)
            }
        }
    }
}
