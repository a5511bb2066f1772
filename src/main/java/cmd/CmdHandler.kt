package cmd

import android.content.Intent

/**
 * Decides, for the background service, which commands it must not dispatch itself.
 */
interface CmdHandler {
    fun start()

    fun intercepts(intent: Intent): Boolean
}
