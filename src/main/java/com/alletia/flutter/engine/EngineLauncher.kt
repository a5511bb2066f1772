package com.alletia.flutter.engine

import android.app.Application
import android.content.Context
import android.os.Build
import com.alletia.common.log.TLog
import java.io.File

object EngineLauncher {
    /** True in a separate engine process ("package:name"), which must bring its own assets. */
    fun isGhostProcess(): Boolean {
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            File("/proc/self/cmdline").readText().trimEnd('\u0000')
        }
        return processName.contains(':')
    }

    /** Makes sure the assets are in place, then calls back on the main thread. */
    fun ensureAndLaunch(context: Context, callback: ResourceLoadCallback, isFlutterReady: Boolean?) {
        TLog.i("EngineLauncher", "ensureAndLaunch isFlutterReady=$isFlutterReady")
        AssetsLoader.getInstance().ensureAssets(context, callback)
    }
}
