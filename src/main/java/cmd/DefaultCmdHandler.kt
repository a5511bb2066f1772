package cmd

import android.content.Context
import android.content.Intent

/**
 * The handler outside slice mode: the service dispatches every command itself.
 */
class DefaultCmdHandler(private val context: Context) : CmdHandler {
    override fun start() {
    }

    override fun intercepts(intent: Intent): Boolean = false
}
