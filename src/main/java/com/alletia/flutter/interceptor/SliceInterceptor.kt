package com.alletia.flutter.interceptor

import android.content.Context
import android.content.Intent
import cmd.CmdHandler
import com.alletia.common.log.TLog

/**
 * The handler in slice mode: the sliced engine serves the commands, so the service dispatches
 * none of them and only forwards auth info.
 */
class SliceInterceptor(private val context: Context) : CmdHandler {
    override fun start() {
        TLog.i("SliceInterceptor", "slice mode on")
    }

    override fun intercepts(intent: Intent): Boolean = true
}
