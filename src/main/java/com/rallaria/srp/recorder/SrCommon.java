/*
 * Static process-wide helpers around a stored Activity: an application context lookup, a target
 * SDK lookup and a main-looper Handler for running work on the main thread. activity must be
 * assigned before the lookups are used.
 */
package com.rallaria.srp.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class SrCommon {
    public static Activity activity;
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Context getAppContext(){
        if(activity == null){
            LogUtil.i("PSR SRCommon","context is null");
        }
        return activity.getApplicationContext();
    }

    /**
     * Reads targetSdkVersion for the package named by DisplayUtil.appContext. Any failure,
     * including an unset context or activity, is logged and gives 0.
     */
    public static int getTargetSdkVersion() {

        int sdkVersion = 0;
        try {
            String packageName = DisplayUtil.appContext.getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            sdkVersion = applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            LogUtil.e("PSR SRCommon", "Failed to get package info or targetSDKVersion in start record: ", e);
        }

        return sdkVersion;
    }

    /**
     * When posted, the runnable runs later and this call returns first, so callers off the main
     * thread cannot rely on it having run.
     */
    public static void runOnMainThread(Runnable runnable){
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // We are already all set!
            runnable.run();
        } else {
            // Post the runnable to the main thread handler
            mainHandler.post(runnable);
        }
    }
}
