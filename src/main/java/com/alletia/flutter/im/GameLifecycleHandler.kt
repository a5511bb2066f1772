package com.alletia.flutter.im

import android.content.Context
import android.content.Intent
import com.alletia.common.log.TLog

/**
 * Keeps the lifecycle state the game activity last sent (extra "lifecycle", e.g. "onResume").
 */
object GameLifecycleHandler {
    var gameActivityState: String? = null
        private set

    fun onGameActivityLifecycle(context: Context, intent: Intent) {
        gameActivityState = intent.getStringExtra("lifecycle")
        TLog.i("GameLifecycleHandler", "game activity: $gameActivityState")
    }
}
