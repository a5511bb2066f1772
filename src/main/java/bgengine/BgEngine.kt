package bgengine

import android.content.Context
import android.content.Intent
import cmd.CmdHandler
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.utils.UserMgr

/**
 * Holder of the background engine that serves the club while its screen is closed. The service
 * makes one for each command; the auth info and the route the engine runs on belong to the
 * process, so they outlive each holder.
 */
class BgEngine(private val context: Context, private var cmdHandler: CmdHandler?) {

    /** Remembers the auth info; true when it differs from what the engine had. */
    fun onAuthInfoChange(snsInfo: String, initRouter: String, action: String?): Boolean {
        val changed = snsInfo != lastSnsInfo
        lastSnsInfo = snsInfo
        TLog.i(TAG, "onAuthInfoChange action=$action changed=$changed router=$initRouter")
        return changed
    }

    /** Entering the lobby brings the login: UserMgr takes the user, and the engine its auth info and route. */
    fun onEnterGameLobby(intent: Intent) {
        val initRouter = intent.getStringExtra("init_router") ?: return
        UserMgr.getInstance().init(initRouter)
        if (onAuthInfoChange(AuthUtil.getSnsInfo() ?: "", initRouter, intent.action)) {
            refresh(initRouter, false)
        }
    }

    /** Runs the engine on the route. */
    fun refresh(initRouter: String, restart: Boolean) {
        route = initRouter
        TLog.i(TAG, "refresh route=$route restart=$restart")
    }

    /** The club's screen takes the engine over. */
    fun onLaunchStart() {
        TLog.i(TAG, "onLaunchStart route=$route")
    }

    fun release() {
        cmdHandler = null
    }

    companion object {
        private const val TAG = "BgEngine"

        private var lastSnsInfo: String? = null

        var route: String? = null
            private set
    }
}
