/*
 * Runs as an Android background service that turns each incoming start intent into one command,
 * chosen by the intent's action string. Every onStartCommand call replaces the BgEngine and then
 * passes the intent to handleCmd. The CmdHandler built in onCreate can claim an intent first; when
 * it does, the normal action switch is skipped. Handlers for launching the club, logout, widget
 * pinning, push tokens, game lifecycle and the video window call out to helper singletons and
 * report failures to ErrorReporter. The companion object lets other processes bind to and unbind
 * from the service through one shared ServiceConnection, and starts the engine launcher.
 */
package com.alletia.flutter.im

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import bgengine.BgEngine
import bgengine.PinWidgetHelper
import bgengine.WidgetRequestHandler
import cmd.CmdHandler
import cmd.DefaultCmdHandler
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.AssetsLoader
import com.alletia.flutter.engine.EngineLauncher
import com.alletia.flutter.engine.ResourceLoadCallback
import com.alletia.flutter.interceptor.SliceInterceptor
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.WebViewPreloader
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.iswitch.SwitchBit
import com.alletia.meemo.utils.report.ReportUtil
import configflag.ConfigFlagReader
import errorreport.ErrorReporter
import videowindow.VideoWindowHost
import java.util.HashMap

/**
 * Background service that dispatches command intents by their action.
 */
class MeemoBGService : Service() {
    /**
     * Rebuilt on every start command and released in onDestroy, so at most one engine from this
     * service is live at a time.
     */
    private var engine: BgEngine? = null
    /**
     * Created once in onCreate and passed to each new BgEngine; it stays null if createInterceptor
     * or start throws.
     */
    private var interceptor: CmdHandler? = null

    /**
     * Adds no methods, so a bound client gets a live connection but no API to call on the service.
     */
    inner class LocalBinder : Binder()

    private val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        TLog.i("MeemoBGService", "flutterMain onBind ")
        return binder
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.i("MeemoBGService", "onLowMemory")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.i("MeemoBGService", "onTrimMemory:" + level)
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again after
     * every client has unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        TLog.i("MeemoBGService", "onUnbind ")
        return true
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // The interceptor must exist before the first start command, because onStartCommand
            // hands it to each new engine.
            interceptor = createInterceptor()
            interceptor!!.start()

            // WebView preloading is off unless the remote config key is true.
            val preInitWebView = PBConfigMgr.getInstance().getBool("pre_init_webview", false)
            TLog.i("MeemoBGService", "onCreate preInitWebView: $preInitWebView")
            if (preInitWebView) {
                WebViewPreloader.preload(this)
            }
        } catch (e: Throwable) {
            Log.e("MeemoBGService", "onCreate error: " + e)
        }
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
            // The safe call handles a service that is destroyed before any start command has built
            // an engine.
            engine?.release()

            TLog.i("MeemoBGService", "onDestroy")
        } catch (e: Throwable) {
            Log.e("MeemoBGService", "onDestroy error: " + e)
        }
    }

    /**
     * Each start command releases the previous engine and builds a new one with the interceptor
     * from onCreate. If onCreate failed, that interceptor is null and the engine gets null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            super.onStartCommand(intent, flags, startId)
            // The old engine is released before the new one is assigned, so two engines never run
            // side by side.
            engine?.release()
            engine = BgEngine(applicationContext, interceptor)
            TLog.i("MeemoBGService", "flutterMain onStartCommand " + intent?.action)
            // The command runs after the engine swap, so every handler below works on the freshly
            // built engine.
            handleCmd(intent)
        } catch (e: Throwable) {
            TLog.i("MeemoBGService", "error: " + e)
            e.printStackTrace()
            ErrorReporter.report("onStartCommand", e)
        }

        // Read outside the try, so a command that throws still returns a start mode; with
        // new_sticky true the system may restart the service with a null intent, which handleCmd
        // ignores.
        val stickyFlag = MMKVUtil.decodeBool("new_sticky")
        Log.i("MeemoBGService", "onStartCommand stickyFlag: $stickyFlag pid:${Process.myPid()}")
        return if (stickyFlag) START_STICKY else START_NOT_STICKY
    }

    private fun createInterceptor(): CmdHandler {
        // Chooses the handler from a compile-time flag: SliceInterceptor when slice mode is on,
        // otherwise DefaultCmdHandler.
        return if (SliceModeFlags.ENABLE_SLICE_MODE) {
            SliceInterceptor(this)
        } else {
            DefaultCmdHandler(this)
        }
    }

    private fun handleCmd(intent: Intent?) {
        if (intent == null) return

        val cmd = intent.action

        TLog.i("MeemoBGService", "handleCmd cmd=" + cmd + " " + intent.data)

        // An intercepted intent never reaches the action switch below; for it, only the lobby and
        // auth-change actions still reach the engine, and every other intercepted action is
        // dropped.
        if (interceptor?.intercepts(intent) == true) {
            Log.e("MeemoBGService", "handleCmd is intercepted, cmd:$cmd")
            try {
                if (cmd == "enter_game_lobby" || cmd == "auth_info_change") {
                    val initRouter = intent.getStringExtra("init_router")
                    // If init_router is absent, the null assertion throws and the catch only
                    // prints the trace, so the engine call is skipped; a missing SNS info becomes
                    // the empty string.
                    engine?.onAuthInfoChange(AuthUtil.getSnsInfo() ?: "", initRouter!!, cmd)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return
        }


        when (intent.action) {
            "enter_game_lobby" -> {
                try {
                    // The push token is bound only after the engine has handled the lobby entry;
                    // if that call throws, binding is skipped and the error is reported.
                    engine?.onEnterGameLobby(intent)

                    PushTokenMgr.bindPushToken(applicationContext)
                } catch (e: Throwable) {
                    TLog.e("MeemoBGService", "", e)
                    ErrorReporter.report("ACTION_ENTER_GAME_LOBBY", e)
                }
            }

            "auth_info_change" -> {
                val initRouter = intent.getStringExtra("init_router")
                val snsInfo = AuthUtil.getSnsInfo() ?: ""
                // A missing init_router skips the whole change; the engine refreshes only when
                // onAuthInfoChange returns true, and a null engine yields null, so there is no
                // refresh.
                if (initRouter != null) {
                    val authInfoChange = engine?.onAuthInfoChange(snsInfo, initRouter, "auth_info_change")
                    Log.d("MeemoBGService", "authInfoChange:$authInfoChange")
                    if (authInfoChange == true) {
                        engine?.refresh(initRouter, false)
                    }
                }
            }

            "logout" -> {
                handleGameLogout(applicationContext)
            }

            "self_kill" -> {
                // Killing the process only happens when UserMgr reports env 0; for any other value
                // the intent is silently ignored.
                if (UserMgr.getInstance().env == 0) {
                    Log.d("MeemoBGService", "kill process:" + Process.myPid())
                    Process.killProcess(Process.myPid())
                }
            }

            "stop_service" -> {
                // Same env 0 guard as self_kill, but it only stops this service and leaves the
                // process running.
                if (UserMgr.getInstance().env == 0) {
                    Log.d("MeemoBGService", "stop service:" + Process.myPid())
                    stopSelf()
                }
            }

            // Debug hook that sets a process separation flag from the intent extras
            "isolate_proc_test" -> {
                if (UserMgr.getInstance().env == 0) {
                    when (intent.getStringExtra("cmd")) {
                        "separate_proc_switch" -> {
                            // A missing key becomes the empty string and a missing value becomes
                            // false before the flag is written.
                            val key = intent.getStringExtra("key") ?: ""
                            val value = intent.getBooleanExtra("value", false)
                            ConfigFlagReader.setFlag(applicationContext, key, value)
                            TLog.i("MeemoBGService", "ISOLATE_PROC_TEST setFlag: $key-> $value")
                        }
                    }
                }
            }

            "pin_widget_request" -> {
                try {
                    // With universal install on, a failed install request falls back to launching
                    // the club with the intent's router; with it off, the request goes to
                    // WidgetRequestHandler instead.
                    if (PinWidgetHelper.isUniversalInstallEnabled()) {
                        if (!PinWidgetHelper.processInstallRequest(applicationContext, intent)) {
                            TLog.d("MeemoBGService", "forwardApiCallToNewInstallRequest process install request failed")
                            val initRouter = intent.getStringExtra("init_router")
                            launchClub(applicationContext, initRouter ?: "")
                        } else {
                            TLog.d("MeemoBGService", "forwardApiCallToNewInstallRequest process install request successfully")
                        }
                    } else {
                        TLog.d("MeemoBGService", "universalWidgetInstallEnable is false")
                        WidgetRequestHandler.handleRequest(applicationContext, intent)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    TLog.e("MeemoBGService", "ACTION_REQ_INSTALL_WIDGET", e)
                    ErrorReporter.report("ACTION_REQ_INSTALL_WIDGET", e)
                }
            }

            "update_token" -> {
                try {
                    // A missing push_token extra is reported as the empty string.
                    val token = intent.getStringExtra("push_token") ?: ""
                    PushTokenMgr.reportPushToken(applicationContext, token)
                } catch (e: Throwable) {
                    TLog.e("MeemoBGService", "report_push_token err", e)
                    ErrorReporter.report("ACTION_REPORT_PUSH_TOKEN", e)
                }
            }

            "demo_pin_widget" -> {
                if (UserMgr.getInstance().env == 0) {
                    // A missing widget type defaults to 0; pinning needs Android O or later, so on
                    // older versions only the log line runs.
                    val type = intent.getIntExtra("game_req_widget_type", 0)
                    val clazz = AppWidgetHelper.getWidgetClass(type)
                    TLog.i("MeemoBGService", "pinAppWidget: $type->$clazz")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppWidgetHelper.pinAppWidget(applicationContext, clazz, type)
                    }
                }
            }

            "launch_club" -> {
                try {
                    // If the pin helper handles the intent as an install request, the return
                    // leaves handleCmd and the club is not launched.
                    if (PinWidgetHelper.handleInstallRequest(applicationContext, intent)) {
                        TLog.d("MeemoBGService", "install widget req has been processed.")
                        return
                    }

                    val initRouter = intent.getStringExtra("init_router")
                    launchClub(applicationContext, initRouter ?: "")
                } catch (e: Throwable) {
                    TLog.e("MeemoBGService", "", e)
                    ErrorReporter.report("ACTION_LAUNCH_CLUB", e)
                }
            }

            "game_start" -> {
                val finishActivity = intent.getBooleanExtra("init_router", false)
                handleGameStart(applicationContext, finishActivity)

                // Downloads stop by default; only a stored false for this key keeps them running
                // after the game starts.
                val stopDownloadWhenGameStart = MMKVUtil.decodeBool("stopDownloadWhenGameStart", true)
                if (stopDownloadWhenGameStart) {
                    AssetsLoader.getInstance().stopDownload()
                }
            }

            "game_activity_lifecycle" -> {
                try {
                    GameLifecycleHandler.onGameActivityLifecycle(applicationContext, intent);
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            "sns.action.CLOSE_PIP" -> {
                closeVideoWindow(applicationContext)
            }

            else -> {
                // Unknown actions are logged with their extra keys and reported as an
                // IllegalStateException, not thrown.
                TLog.w("MeemoBGService", "handleCmd unhandled cmd=$cmd, extras=" + intent.extras?.keySet())
                ErrorReporter.report("handleCmd_unhandled_action", IllegalStateException("unhandled action: $cmd"))
            }
        }
    }

    /**
     * The video window is closed only when the caller passes true; otherwise the method does
     * nothing.
     */
    private fun handleGameStart(context: Context, finishActivity: Boolean) {
        if (finishActivity) {
            closeVideoWindow(context)
        }
    }

    private fun launchClub(context: Context, initRouter: String) {
        try {
            // UserMgr must be initialised from the router first, because every value read below
            // comes from it.
            UserMgr.getInstance().init(initRouter)

            val map = HashMap<String, String>()
            map["ticket"] = if (UserMgr.getInstance().hasTicket) "1" else "0"
            map["game_scene"] = UserMgr.getInstance().gameScene
            map["path"] = UserMgr.getInstance().path

            // The launch event is reported only when the LAUNCH_SDK_START switch is on; the map of
            // ticket, scene and path is sent as a JSON string in desc.
            if (PBConfigMgr.getInstance().isSwitchOn(SwitchBit.LAUNCH_SDK_START)) {
                val desc = Gson().toJson(map)
                val params = HashMap<String, String>()
                params["name"] = "launch_sdk_start"
                params["openid"] = UserMgr.getInstance().openid
                params["desc"] = desc
                // Duration is the time since UserMgr's timestamp in milliseconds, for example 1750
                // minus 1000 gives "750".
                params["duration"] = (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString()
                params["type"] = if (UserMgr.getInstance().useCachedTicket) "1" else "0"

                ReportUtil.reportEvent("ei", params)
            }

            val isGhostProc = EngineLauncher.isGhostProcess()
            // Used only outside a ghost process, where the SDK starts at once with null assets
            // info.
            val launchRunnable = {
                engine?.onLaunchStart()
                MeemoSDK.launchSdk(initRouter, context, null)
            }
            if (isGhostProc) {
                // In a ghost process the launch waits for the resource callback, and the SDK
                // starts only with error code 0 and non-null assets info; any other result is
                // reported as launch_sdk_failed.
                ensureAndLaunch(context, object : ResourceLoadCallback {
                    override fun onLoaded(errorCode: Int, errorMsg: String?, assetsInfo: AssetsInfo?) {
                        if (errorCode == 0 && assetsInfo != null) {
                            engine?.onLaunchStart()
                            MeemoSDK.launchSdk(initRouter, context, assetsInfo)
                        } else {
                            val params = HashMap<String, String>()
                            params["name"] = "launch_sdk_failed"
                            params["duration"] = (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString()
                            ReportUtil.reportEvent("ei", params)

                            TLog.e("MeemoSDK", "launchSdk failed: $errorCode $errorMsg")
                        }
                    }
                })
            } else {
                launchRunnable()
            }
        } catch (e: Throwable) {
            // Any throw on the launch path, including from UserMgr or report building, is reported
            // with its exception text and elapsed time, and the SDK is not started.
            val params = HashMap<String, String>()
            params["name"] = "launch_sdk_exception"
            params["duration"] = (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString()
            params["desc"] = ReportUtil.toReportExceptionStr(e)
            ReportUtil.reportEvent("ei", params)

            ErrorReporter.report("launchClub", e)
            Log.e("MeemoSDK", "startActivity: e=" + e)
        }
    }

    private fun closeVideoWindow(context: Context) {
        // Returns early when the club is not running, so the window host is only used while the
        // club is up.
        if (!MeemoSDK.isClubRunning(context)) {
            Log.d("MeemoSDK", "closeVideoWindow club is not running")
            return
        }

        val wm = VideoWindowHost.getInstance(applicationContext)
        wm.closeDirect()
    }

    private fun handleGameLogout(context: Context) {
        try {
            Log.e("MeemoBGService", "handleGameLogout  ")
            // Logout clears the saved game info by writing the empty string, then reports the
            // logout with the current openid.
            AuthUtil.saveGameInfo(context, "")

            val map = HashMap<String, String>()
            map["name"] = "game_logout"
            map["openid"] = UserMgr.getInstance().openid

            ReportUtil.reportEvent("customPerf", map)
        } catch (e: Throwable) {
            Log.e("MeemoBGService", "handleGameLogout stopSelf: e=" + e)
        }
    }

    companion object {
        /**
         * One shared instance, so unbindMeemoService can pass the same object that
         * bindMeemoService registered.
         */
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                TLog.i("MeemoBGService", "onServiceConnected: className=$className service=$service threadId=${Thread.currentThread().id}")
            }

            override fun onServiceDisconnected(className: ComponentName) {
                TLog.i("MeemoBGService", "onServiceDisconnected ")
            }
        }

        fun bindMeemoService(context: Context) {
            try {
                val intent = Intent(context, MeemoBGService::class.java)
                intent.setPackage(context.packageName)

                val isNewBindFlag = MMKVUtil.decodeBool("new_bind_flag")
                // BIND_IMPORTANT is used without BIND_AUTO_CREATE, so with new_bind_flag set the
                // bind attaches only to a service that is already running instead of creating it.
                val bindFlag: Int = if (isNewBindFlag) Context.BIND_IMPORTANT else Context.BIND_AUTO_CREATE
                Log.d("MeemoBGService", "bind flag:${bindFlag} gameThread(pid): ${Process.myPid()}")

                context.bindService(intent, serviceConnection, bindFlag)
            } catch (e: Throwable) {
                Log.e("MeemoBGService", "bindMeemoService: e=$e")
                ErrorReporter.report("MeemoBGService", e)
            }
        }

        fun unbindMeemoService(context: Context) {
            try {
                // Unbinding a connection that was never bound throws; the catch only logs it.
                context.unbindService(serviceConnection)
            } catch (e: Throwable) {
                Log.e("MeemoBGService", "bindMeemoService: e=$e")
            }
        }

        /**
         * isFlutterReady defaults to false and is passed to the launcher as given.
         */
        fun ensureAndLaunch(context: Context, resLoad: ResourceLoadCallback, isFlutterReady: Boolean? = false) {
            try {
                EngineLauncher.ensureAndLaunch(context, resLoad, isFlutterReady)
            } catch (e: Throwable) {
                // The catch only logs; it does not call resLoad, so after a throw the caller gets
                // a callback only if the launcher sent one before failing.
                Log.e("MeemoBGService", "ensureAndLaunch error: $e")
            }
        }
    }
}
