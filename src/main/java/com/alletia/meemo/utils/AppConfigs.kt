package com.alletia.meemo.utils

import android.annotation.SuppressLint
import android.content.Context

/**
 * The app context for code that has none at hand, and the config value parser.
 */
object AppConfigs {
    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun setContext(context: Context) {
        appContext = context.applicationContext
    }

    /** Falls back to the process's current Application when none was set at start. */
    @SuppressLint("PrivateApi")
    @JvmStatic
    fun getContext(): Context {
        appContext?.let { return it }
        val app = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Context
        appContext = app
        return app
    }

    @JvmStatic
    fun parseBool(value: String?): Boolean {
        return value == "1" || value == "true"
    }
}
