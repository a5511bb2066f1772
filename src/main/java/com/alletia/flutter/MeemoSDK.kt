package com.alletia.flutter

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alletia.common.log.TLog
import com.alletia.flutter.engine.AssetsInfo
import io.flutter.embedding.android.FlutterActivity

/**
 * Opens the club, the Flutter engine's screen, and keeps track of the club screens that are open.
 */
object MeemoSDK {
    /** The open club screens, in the order they were created. */
    val clubActivities = ArrayList<Activity>()

    private var watched: Application? = null

    /** Opens the club on the router; assets downloaded for a separate engine process go with it. */
    fun launchSdk(initRouter: String, context: Context, assetsInfo: AssetsInfo?) {
        watchClub(context)
        val intent = FlutterActivity.withNewEngine().initialRoute(initRouter).build(context)
        assetsInfo?.localZipPath?.let { intent.putExtra("assets_dir", it.removeSuffix(".zip")) }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        TLog.i("MeemoSDK", "launchSdk $initRouter")
        context.startActivity(intent)
    }

    fun isClubRunning(context: Context): Boolean {
        watchClub(context)
        return clubActivities.isNotEmpty()
    }

    @Synchronized
    private fun watchClub(context: Context) {
        val app = context.applicationContext as Application
        if (watched === app) return
        watched = app
        app.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    if (activity is FlutterActivity) clubActivities.add(activity)
                }

                override fun onActivityDestroyed(activity: Activity) {
                    clubActivities.remove(activity)
                }

                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            })
    }
}
