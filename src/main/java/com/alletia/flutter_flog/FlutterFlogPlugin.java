/*
 * Bridges Flutter method-channel calls to a native file logger: Dart calls "init" to configure the
 * TLog file appender, then "write" to log tagged text at a level, "flush" to call
 * TLog.appenderFlush, and "setTimeOffset" to store a millisecond offset. Setup takes two steps.
 * Engine attachment stores the application context and opens the method and event channels, while
 * activity attachment records the Application and registers lifecycle callbacks. Those callbacks
 * share the initialized flag with onMethodCall, so the foreground and background markers and the
 * flush on stop happen only after a successful "init". Detaching from the engine clears the
 * channel handler, unregisters the callbacks and drops the static Application.
 */
package com.alletia.flutter_flog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alletia.common.log.Level;
import com.alletia.common.log.TLog;
import com.alletia.mars.xlog.Log;

import java.io.File;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * FlutterFlogPlugin
 */
public class FlutterFlogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private static final String TAG = FlutterFlogPlugin.class.getSimpleName();

    /**
     * Created in setupChannels and set to null in onDetachedFromEngine, which dereferences it, so
     * engine attach must come before engine detach.
     */
    private MethodChannel methodChannel;
    /**
     * Application context, set on engine attach and replaced on each activity attach; initXlog
     * returns false while it is null.
     */
    private Context context;
    private boolean initialized = false;

    /**
     * Static, so every plugin instance in the process shares it; each engine or activity attach
     * overwrites it and engine detach sets it to null.
     */
    private static Application application;

    /**
     * -1 means no offset: setTimeOffset stores 0 as -1 and keeps any other value as given.
     */
    private long timeOffset = -1;

    /**
     * Handles the flutter_flog_native_to_dart event channel; both callbacks are empty, so the
     * EventSink passed to onListen is not kept and listening or cancelling from Dart has no native
     * effect.
     */
    private static EventChannel.StreamHandler nativeToDartHandler = new EventChannel.StreamHandler() {
        @Override
        public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        }

        @Override
        public void onCancel(Object arguments) {

        }
    };

    /**
     * Registered with the Application on activity attach; it logs only while initialized is true,
     * so transitions before a successful init leave no trace.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Runs on every activity start, so an app with several activities can log FOREGROUND
            // more than once.
            if (initialized) {
                TLog.i("lifecyle", "FOREGROUND");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // flush the log buffer when going to background
            if (initialized) {
                TLog.i(TAG, "BACKGROUND");

                // Times the flush in wall-clock milliseconds and reports the duration through the
                // direct Log class rather than TLog.
                long tick = System.currentTimeMillis();
                TLog.appenderFlush(true);
                Log.i(TAG, "sync takes:" + (System.currentTimeMillis() - tick));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

    };


    /**
     * Reads filePath, fileName, pubKey, level and debug from the call, fills in defaults, enables
     * the TLog file appender and sets its level. It returns false without touching TLog when
     * context or application is null. level and debug are unboxed directly, so if Dart omits
     * either one the cast throws a NullPointerException instead of returning false.
     */
    private boolean initXlog(MethodCall call, MethodChannel.Result result) {
        if (context == null || application == null) {
            return false;
        }
        String path = call.argument("filePath");
        String namePrefix = call.argument("fileName");
        String pubKey = call.argument("pubKey");
        // An empty or missing fileName falls back to the prefix "app".
        if (TextUtils.isEmpty(namePrefix))
            namePrefix = "app";

        int level = (int) call.argument("level");
        boolean debug = (boolean) call.argument("debug");
        // a "log/verbose" file in external storage forces debug mode
        boolean existVerboseFlagPath = new File(context.getExternalFilesDir(null), "log/verbose").exists();
        // The flag file can only turn debug on; it never turns off a debug argument of true.
        if (debug || existVerboseFlagPath) {
            debug = true;
        } else {
            debug = false;
        }
        // A missing key becomes an empty string, so the init log line never prints null for it.
        if (TextUtils.isEmpty(pubKey)) pubKey = "";

        Context nonNullContext = context != null ? context : application;

        // With no filePath the logs go to internal storage, not to the external directory checked
        // for the verbose flag.
        if (TextUtils.isEmpty(path))
            path = nonNullContext.getFilesDir() + "/xlog";

        TLog.enableFileAppender(nonNullContext, debug, path, namePrefix, 0, 0);

        Level logLevel = Level.INFO;

        // Dart sends the level as a Level ordinal; an out-of-range value such as -1 or
        // Level.values().length keeps the INFO default.
        if (level < Level.values().length && level >= 0) {
            logLevel = Level.values()[level];
        }

        TLog.setLevel(logLevel);

        TLog.i(TAG, "init xlog debug flag:" + debug + ", level:" + level + ", tlogLevel:" + logLevel + ", pubKey:" + pubKey + ",cachePath:" + path);

        return true;
    }

    /**
     * Unregisters before registering, so repeated activity attaches, such as a reattach after a
     * configuration change, leave one registration instead of stacking duplicates. application
     * must already be set.
     */
    private void registerLifecycleCallbacks() {
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Sets both the static Application and context from the application context, so init can
     * succeed before any activity attaches; the cast requires getApplicationContext() to return an
     * Application.
     */
    private void setupChannels(BinaryMessenger messenger, Context context) {
        application = (Application) context.getApplicationContext();
        this.context = context.getApplicationContext();
        // Dart must use this exact channel name for its calls to reach onMethodCall.
        methodChannel = new MethodChannel(messenger, "meemo_flutter_flog");

        methodChannel.setMethodCallHandler(this);

        new EventChannel(messenger, "flutter_flog_native_to_dart").setStreamHandler(nativeToDartHandler);
    }

    /**
     * Maps the numeric level to a TLog call by Level ordinal. Any value at or below VERBOSE,
     * negatives included, logs verbose, and ERROR and FATAL both log as error. A value matching
     * none of the checked ordinals logs nothing, and a missing level throws on unboxing.
     */
    private void writeLog(MethodCall call, MethodChannel.Result result) {
        int level = (int) call.argument("level");
        String tag = call.argument("tag");
        String text = call.argument("text");

        if (level <= Level.VERBOSE.ordinal()) {
            TLog.v(tag, text);
        } else if (level == Level.DEBUG.ordinal()) {
            TLog.d(tag, text);
        } else if (level == Level.INFO.ordinal()) {
            TLog.i(tag, text);
        } else if (level == Level.WARN.ordinal()) {
            TLog.w(tag, text);
        } else if (level == Level.ERROR.ordinal() || level == Level.FATAL.ordinal()) {
            TLog.e(tag, text);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        setupChannels(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext());
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                // Overwritten on every init, so a later init that fails turns the lifecycle
                // logging off again.
                initialized = initXlog(call, result);
                if (initialized) {
                    result.success("");
                } else {
                    // initXlog reports failure only when context or application is missing, which
                    // is why the message names the context.
                    result.error("ArgumentInvalid", "init failed because context is null", null);
                }
                break;
            case "getLogFilePath":
                String xlogPath = "not implementation";
                Log.i(TAG, "xlogPath=" + xlogPath);
                result.success(xlogPath);
                break;
            case "write":
                writeLog(call, result);
                // Replies success even when writeLog matched no level and wrote nothing.
                result.success("");
                break;
            case "flush":
                TLog.appenderFlush(true);
                result.success("");
                break;
            case "setTimeOffset":
                // toString then parseLong accepts the value whether Dart sent an int or a long; a
                // missing argument throws a NullPointerException. For example, 0 stores -1 and 250
                // stores 250.
                long offset = Long.parseLong(call.argument("millisecond").toString());
                if (offset == 0) {
                    timeOffset = -1;
                } else {
                    timeOffset = offset;
                }
                result.success("");
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Clears the handler before dropping the field, so the channel stops delivering calls to
        // this instance.
        methodChannel.setMethodCallHandler(null);
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        methodChannel = null;
        // Only application is cleared; context keeps the last application context, but initXlog
        // still returns false until a new attach sets application again.
        application = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Log.i(TAG, "onAttachedToActivity");
        // Overwrites the values from setupChannels with the attached activity's Application.
        application = binding.getActivity().getApplication();
        context = application.getApplicationContext();
        registerLifecycleCallbacks();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Callbacks stay registered across the configuration change; the reattach below
        // re-registers them without duplicating.
        Log.i(TAG, "onDetachedFromActivityForConfigChanges");
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        Log.i(TAG, "onReattachedToActivityForConfigChanges");
        application = binding.getActivity().getApplication();
        context = application.getApplicationContext();
        registerLifecycleCallbacks();
    }

    @Override
    public void onDetachedFromActivity() {
        // Leaves the lifecycle callbacks registered; only onDetachedFromEngine removes them.
        Log.i(TAG, "onDetachedFromActivity");
    }
}
