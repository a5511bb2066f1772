/*
 * Gives a game engine one static entry point to screen recording: setup, direct recording or a
 * floating record dialog, clip, merge and cover jobs, album moves, runtime permissions and many
 * recorder settings. initScreenRecord must run first. It binds the game activity, picks the
 * recorder manager and registers lifecycle callbacks that pause, resume, stop or reshow recording.
 * Manager events pass through one wrapper listener, which updates RecorderTypeMgr and enriches
 * finished-video events. The wrapper then hands them to the engine through a Unity message, a
 * native function pointer or PxNative. Many setters only write numbered ConfigStore keys, and many
 * entry points first run the PXAuthSdk check and report -1000 when it fails.
 */
package com.rallaria.pandora.srp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.pixui.PxNative;
import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.PXAuthSdk;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.recorder.VideoQuality;
import com.rallaria.srp.recorder.ResultCallback;
import com.rallaria.srp.recorder.SerializableRecord;
import com.rallaria.srp.recorder.SrCommon;
import com.rallaria.srp.recorder.VideoInfo;
import com.rallaria.srp.recorder.DefaultSettings;
import com.rallaria.srp.recorder.ConfigStore;
import com.rallaria.srp.recorder.ExpandDialog;
import com.rallaria.srp.recorder.RecordDialog;
import com.rallaria.srp.recorder.DisplayUtil;
import com.rallaria.srp.recorder.RecordDialogTask;
import com.rallaria.srp.recorder.DefaultRecordMgr;
import com.rallaria.srp.recorder.RecordControlView;
import com.rallaria.srp.recorder.RecordManager;
import com.rallaria.srp.recorder.PermissionRequestTask;
import com.rallaria.srp.recorder.FloatPanel;
import com.rallaria.srp.recorder.RuntimePermissionDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class ScreenRecordAssistant {

    private static final String TAG = "PSR ScreenRecordAssistant";
    /**
     * Receiver object and method names passed to UnitySendMessage when the listener is registered
     * with the -1 function pointer; the engine side needs an object and method with exactly these
     * names.
     */
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";
    /**
     * Becomes true only when onActivityResult sees RESULT_OK, and is cleared whenever the game
     * activity pauses.
     */
    private static boolean mIsActivityResultReady = false;
    private static Activity mMainActivity = null;
    /**
     * Recorder manager chosen in initScreenRecord and null until then; entry points either check
     * it for null or assume init has already run.
     */
    public static IRecorderProtocol mScreenRecordMgr = null;
    /**
     * Wrapper built by setScreenRecordListener(OnRecordListener). Init resets it to null, so a
     * listener has to be set again after every init.
     */
    private static OnRecordListener mSRListener = null;
    private static boolean mIsActivityLifeCycleEnable = false;
    private static boolean mEnableActivityLayer = false;
    private static boolean mIsReadyStartRecorder = false;
    /**
     * Tracks whether the game activity is resumed as seen by the lifecycle callbacks, so two
     * pauses or two resumes in a row do not pause or resume the recorder twice.
     */
    private static boolean isResume = true;
    /**
     * Nanosecond time of the last frame kept by isNeedToDropFrame; 0 means no frame has been seen
     * yet.
     */
    private static long mLastFrameTime = 0;
    /**
     * Set by keepRecordDialogOnBackground. When true, a stop of the game activity in dialog mode
     * stops the recorder instead of closing the dialog.
     */
    private static boolean mKeepRecordDialogOnActivityStopped = false;
    /**
     * Current mode: 1 after startRecorder, 2 after showRecorderDialog. The start value 6 matches
     * neither, so the lifecycle handlers that test for 1 or 2 do nothing until one of those calls
     * succeeds.
     */
    private static int mCurType = 6;
    /**
     * Filled lazily from Build by getDeviceInfo; mSDKInt uses 0 as its not-yet-read marker.
     */
    private static String mModelName;
    private static int mSDKInt;
    private static String mManufacture;
    private static String mBrand;
    /**
     * Prepended to the short permission names callers pass, e.g. CAMERA becomes
     * android.permission.CAMERA.
     */
    private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";
    // Flag for check function pointer.
    private static final long INVALID_FUNCTION_POINTER = -1L;

    /**
     * Must be called with the game activity before other entry points. It replaces the activity
     * held here and in SrCommon, and the manager shared with RecordManager, so a second call
     * rebinds everything to the new activity.
     */
    public static void initScreenRecord(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("gameActivity must not be NULL");
        }

        // Any earlier listener stops getting events until setScreenRecordListener is called again
        // after this init.
        ScreenRecordAssistant.mSRListener = null;
        ScreenRecordAssistant.mMainActivity = activity;
        SrCommon.activity = activity;
        DisplayUtil.appContext = activity.getApplicationContext();
        LogUtil.i(TAG, "init screen record with v7.0.2 20260910");
        // Key 100021 is the flag enableHighPerformance writes, so it only counts when set before
        // this call. ScreenRecordMgr also needs an API level above 26: level 28 qualifies, while
        // level 26 falls back to DefaultRecordMgr.
        if (ConfigStore.getBoolean(100021, false) && Build.VERSION.SDK_INT > 26) {
            ScreenRecordAssistant.mScreenRecordMgr = new ScreenRecordMgr(activity);
        } else {
            ScreenRecordAssistant.mScreenRecordMgr = new DefaultRecordMgr(activity);
        }

        // An auth failure is only logged and reported here; init carries on and still registers
        // the callbacks.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "init auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordEvent(6, -1000, "int auth fail");
            }
        }

        // Each call registers a new callback. It compares against the activity given to this call,
        // so lifecycle events of other activities in the app are ignored.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            // Reports the lifecycle state when it belongs to the game activity.
            public final boolean dispatchLifecycleEvent(Activity current, int state, String callbackName) {
                if (current == activity) {
                    // The state code (1 started, 2 resumed, 3 paused, 4 stopped) goes out as event
                    // 5 with the callback name as extra info, but only after
                    // setLifeCycleBroadcastEnable has turned broadcasting on.
                    if (mSRListener != null && mIsActivityLifeCycleEnable)
                        mSRListener.onRecordEvent(5, state, callbackName);
                    return true;
                } else
                    return false;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (!dispatchLifecycleEvent(activity, 3, "onActivityPaused")) {
                    return;
                }
                // A pending activity-result success no longer counts once the activity pauses.
                mIsActivityResultReady = false;
                // The recorder is paused only when the settings support pause and restart. Without
                // that support, the stop handler below ends or closes recording instead.
                if (DefaultSettings.instance.isPauseRestartSupported()) {
                    // isResume blocks a repeated pause. pauseStartTime is only set while it is -1,
                    // so an earlier pause start is never overwritten.
                    if (isResume) {
                        LogUtil.e(TAG, "onActivityPaused");

                        isResume = false;
                        mScreenRecordMgr.pauseRecord();
                        RecordDialog recordDialog = RecordManager.getInstance().panel;
                        if (recordDialog != null) {
                            RecordControlView controlView = recordDialog.floatView;
                            // remember when the pause began
                            if (controlView.pauseStartTime == -1L) {
                                controlView.pauseStartTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!dispatchLifecycleEvent(activity, 2, "onActivityResumed")) {
                    return;
                }
                // Mirrors the pause branch and adds the paused interval to pausedDuration. A pause
                // starting at 1000 ms and a resume at 4000 ms adds 3000 ms and resets
                // pauseStartTime to -1.
                if (DefaultSettings.instance.isPauseRestartSupported()) {
                    if (!isResume) {
                        LogUtil.e(TAG, "onActivityResumed");
                        isResume = true;
                        mScreenRecordMgr.resumeRecord();
                        RecordDialog recordDialog = RecordManager.getInstance().panel;
                        if (recordDialog != null) {
                            RecordControlView controlView = recordDialog.floatView;
                            // add the time spent paused and clear the pause start
                            if (controlView.pauseStartTime != -1L) {
                                controlView.pausedDuration += System.currentTimeMillis() - controlView.pauseStartTime;
                                controlView.pauseStartTime = -1L;
                            }
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (!dispatchLifecycleEvent(activity, 1, "onActivityStarted")) {
                    return;
                }
                // Only dialog mode reacts to the activity starting again; direct recording is not
                // restarted here.
                if (mCurType != 2) {
                    return;
                }
                // With lifecycle broadcasting off, the dialog is shown again with -1 for both
                // coordinates. showRecorderDialog repeats the auth check and toggleVideoStart, so
                // the dialog only returns if those succeed.
                if (!mIsActivityLifeCycleEnable) {
                    LogUtil.e(TAG, "OnActivityStarted");
                    showRecorderDialog(-1f, -1f);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (!dispatchLifecycleEvent(activity, 4, "onActivityStopped")) {
                    return;
                }
                // Runs only when pause and restart are unsupported, the reverse of the pause and
                // resume handlers. The activity-stop reason lets the manager tell this stop apart
                // from one with the default reason.
                if (!DefaultSettings.instance.isPauseRestartSupported()) {
                    LogUtil.e(TAG, "onActivityStopped mCurType: " + mCurType);
                    if (mKeepRecordDialogOnActivityStopped || mCurType == 1) {
                        stopRecorder(RecorderTypeMgr.TYPE_STOP_REASON_ACTIVITY_STOP);
                    } else if (mCurType == 2) {
                        closeRecorderDialog(RecorderTypeMgr.TYPE_STOP_REASON_ACTIVITY_STOP);
                    }
                }
            }
        });
        // RecordManager holds the same manager instance as this class from here on.
        RecordManager.protocol = mScreenRecordMgr;

        // When the debug config file exists in the external cache directory, the debug overlay is
        // shown at init. A null cache directory throws inside this try and is only logged.
        try {
            Context context = SrCommon.activity;
            if (context != null) {
                String configPath = context.getExternalCacheDir().getAbsolutePath() + "/GameJoyRecorder/pixrecord_debug.cfg";
                File file = new File(configPath);
                if (file.exists()) {
                    RecordManager.getInstance().showOverlay(context);
                }
            }
        } catch (Exception e) {
            LogUtil.e("PSR SrpUIManager", "e : " + e.getMessage());
        }
    }

    /**
     * The -1 sentinel sends each event to the Unity player by reflection, as JSON with eventID,
     * errorCode and extraInfo. Any other value is treated as a native callback pointer and passed
     * to nativeOnRecordResult. Exceptions, such as the Unity class being absent, are logged and
     * the event is dropped.
     */
    public static void setScreenRecordListener(long function) {
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordEvent(int eventID, int errorCode, final String extraInfo) {
                try {
                    if (function == INVALID_FUNCTION_POINTER) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("eventID", eventID);
                        jsonObject.put("errorCode", errorCode);
                        jsonObject.put("extraInfo", extraInfo);
                        Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                        Method method = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
                        method.invoke(null, UNITY_MESSAGE_RECEIVER, UNITY_MESSAGE_RECEIVER_METHOD, jsonObject.toString());
                    } else {
                        nativeOnRecordResult(eventID, errorCode, extraInfo, function);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Implemented in native code; it gets the function pointer given to
     * setScreenRecordListener(long) along with every event.
     */
    public static native void nativeOnRecordResult(int eventID, int errorCode, String extraInfo, long function);

    /**
     * Does nothing until initScreenRecord has created a manager, so it must be called after init.
     * The given listener is wrapped, and the wrapper is what both the manager and this class's own
     * failure reports call.
     */
    public static void setScreenRecordListener(OnRecordListener listener) {
        if (mScreenRecordMgr == null) {
            return;
        }
        mSRListener = new OnRecordListener() {
            @Override
            public void onRecordEvent(int eventID, int errorCode, String extraInfo) {
                try {
                    LogUtil.i(TAG, "eventID : " + eventID + ", errorCode : " + errorCode + ", extraInfo : " + extraInfo);
                    // RecorderTypeMgr gets every event's status before any rewriting, so that
                    // update happens even if the rewrite below throws.
                    RecorderTypeMgr.updateRecordStatus(eventID, errorCode);

                    // Event 2 with code 1000 carries JSON holding type and dest. It is replaced by
                    // a full video info JSON for dest, built with a cover, tagged with the same
                    // type, and given rts as the current time in milliseconds.
                    if (eventID == 2 && errorCode == 1000) {
                        JSONObject jsonObject = new JSONObject(extraInfo);
                        int type = jsonObject.getInt("type");
                        String dest = jsonObject.getString("dest");
                        VideoCutAudioInfo videoCutAudioInfo = new VideoCutAudioInfo(dest);
                        videoCutAudioInfo.withCover = true;
                        long rts = System.currentTimeMillis();
                        VideoInfo videoInfo = ScreenRecordAssistant.mScreenRecordMgr.createOneVideoInfo(videoCutAudioInfo);
                        videoInfo.type = type;
                        JSONObject videoInfoJsonObject = videoInfo.toJsonObject();
                        videoInfoJsonObject.put("rts", rts);
                        extraInfo = videoInfoJsonObject.toString();
                    } else {
                        // For event 1 the manager's service is stopped unless the code is 1002.
                        if (eventID == 1) {
                            if (errorCode != 1002) {
                                ScreenRecordAssistant.mScreenRecordMgr.stopServiceIfNeed();
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse or build failure is only logged. The listener still gets the event
                    // with the original extraInfo, because the reassignment is the last step in
                    // the try.
                    LogUtil.e(TAG, e.getMessage());
                }

                listener.onRecordEvent(eventID, errorCode, extraInfo);
            }
        };
        mScreenRecordMgr.setRecordListener(mSRListener);
    }

    /**
     * Sends each event to PxNative.pxPostMessage by reflection. A missing method or any other
     * failure is logged and the event is dropped.
     */
    public static void setScreenRecordListenerForPixUI() {
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordEvent(int eventID, int errorCode, final String extraInfo) {
                try {
                    // touches PxNative so the class is initialized before the reflective call
                    int ignored = PxNative.a;
                    Method method = PxNative.class.getMethod("pxPostMessage", int.class, int.class, String.class);
                    method.invoke(null, eventID, errorCode, extraInfo);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Returns true once recording is requested, not once it has started. Auth failure reports
     * event 1 with -1000 and returns false. False is also returned with no activity or when
     * RecorderTypeMgr refuses the start.
     */
    public static boolean startRecorder() {
        LogUtil.e(TAG, "StartRecorder");
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordEvent(1, -1000, "auth fail");
            }
            LogUtil.e(TAG, "auth fail");
            return false;
        }
        if (mMainActivity == null) {
            return false;
        }
        // Only a successful toggle switches mCurType to direct mode and prepares recording.
        boolean toggleSuccess = RecorderTypeMgr.toggleVideoStart();
        if (toggleSuccess) {
            mCurType = 1;
            // With the activity layer on, preparation goes to RecordControllerActivity with code 1
            // instead of to the manager.
            if (mEnableActivityLayer) {
                RecordControllerActivity.launch(1, mMainActivity);
            } else {
                mScreenRecordMgr.prepareRecordEnv(1);
            }
            return true;
        }
        return false;
    }

    /**
     * Stops with TYPE_STOP_REASON_DEFAULT. Nothing happens with no activity or when toggleVideoEnd
     * returns false. With the activity layer on, the stop goes to RecordControllerActivity as code
     * 103, which carries no reason.
     */
    public static void stopRecorder() {
        LogUtil.e(TAG, "StopRecorder");
        if (mMainActivity != null) {
            if (RecorderTypeMgr.toggleVideoEnd()) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.launch(103, mMainActivity);
                    return;
                }
                mScreenRecordMgr.stopRecord(RecorderTypeMgr.TYPE_STOP_REASON_DEFAULT);
            }
        }
    }

    /**
     * The lifecycle stop handler calls this with the activity-stop reason. The reason reaches the
     * manager only when the activity layer is off.
     */
    public static void stopRecorder(int reason) {
        LogUtil.e(TAG, "StopRecorder, reason:" + reason);
        if (mMainActivity != null) {
            if (RecorderTypeMgr.toggleVideoEnd()) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.launch(103, mMainActivity);
                    return;
                }
                mScreenRecordMgr.stopRecord(reason);
            }
        }
    }

    /**
     * Shows the floating record dialog at (x, y); auth failure reports event 6 with -1000. The
     * dialog appears only after toggleVideoStart succeeds, and that also puts this class in dialog
     * mode.
     */
    public static void showRecorderDialog(float x, float y) {
        LogUtil.e(TAG, "ShowRecorderDialog x: " + x + " y: " + y);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (null != mSRListener) {
                mSRListener.onRecordEvent(6, -1000, "auth fail");
            }
            return;
        }

        if (null == mMainActivity) {
            return;
        }
        boolean toggleSuccess = RecorderTypeMgr.toggleVideoStart();
        if (!toggleSuccess) {
            return;
        }

        if (mMainActivity != null) {
            mCurType = 2;
            RecordManager.getInstance().starting = false;

            RecordManager.getInstance().showAt(mMainActivity, true, x, y);
        }
    }

    /**
     * The && short-circuits: dismiss runs only if toggleVideoEnd succeeds, and the recorder is
     * stopped only if both return true. A false from dismiss therefore skips the stop.
     */
    public static void closeRecorderDialog() {
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity != null) {
            if (RecorderTypeMgr.toggleVideoEnd() && RecordManager.getInstance().dismiss()) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.launch(103, mMainActivity);
                    return;
                }
                mScreenRecordMgr.stopRecord(RecorderTypeMgr.TYPE_STOP_REASON_DEFAULT);
            }
        }
    }

    /**
     * Same as closeRecorderDialog() but hands the given reason to the manager. The lifecycle stop
     * handler uses it with the activity-stop reason.
     */
    public static void closeRecorderDialog(int reason) {
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity != null) {
            if (RecorderTypeMgr.toggleVideoEnd() && RecordManager.getInstance().dismiss()) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.launch(103, mMainActivity);
                    return;
                }
                mScreenRecordMgr.stopRecord(reason);
            }
        }
    }

    /**
     * True when either panel exists and has not been removed. The record panel is checked first,
     * and the click panel only when the record panel is absent or removed.
     */
    public static boolean isRecorderDialogShow() {
        LogUtil.e(TAG, "IsRecorderDialogShow");
        RecordManager manager = RecordManager.getInstance();
        FloatPanel panel = manager.panel;
        if (panel == null || panel.removed) {
            FloatPanel clickPanel = manager.clickPanel;
            if (clickPanel == null || clickPanel.removed) {
                return false;
            }
        }
        return true;
    }

    public static void getVideoInfo(int eventID, String info) {
        LogUtil.e(TAG, "GetVideoInfo eventID: " + eventID + " videoPathJson: " + info);
        // Shorthand for the three-argument form with withCover true.
        getVideoInfo(eventID, info, true);
    }

    public static void getVideoInfo(int eventID, String info, boolean withCover) {
        if (mScreenRecordMgr != null) {
            // Does nothing before init; otherwise the manager builds the info JSON for the paths
            // in info.
            mScreenRecordMgr.generateVideoInfoJson(eventID, info, withCover);
        }
    }

    public static void getVideoMd5(int eventID, String info) {
        LogUtil.e(TAG, "GetVideoMd5 eventID: " + eventID + " videoPathJson: " + info);
        if (mScreenRecordMgr != null) {
            // Same manager call that generateVideoCover makes, but with the cover flag off and
            // without the auth check.
            mScreenRecordMgr.generatePandoraJson(eventID, info, false);
        }
    }

    public static void videoMerge(int eventID, String srcPath, String videoHeader, String imgTail) {
        LogUtil.e(TAG, "VideoMerge eventID: " + eventID + " srcPath: " + srcPath + " videoHeader: " + videoHeader +
                " imgTail: " + imgTail);
        // Auth failure reports -1000 under the caller's eventID.
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordEvent(eventID, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity != null) {
            // The merge is posted with runOnUiThread, so it may run after this method returns.
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScreenRecordMgr.videoMergeInner(eventID, srcPath, videoHeader, imgTail);
                }
            });
        }
    }

    public static void videoMergeImage(int eventID, String srcPath, String imgPath, boolean isHeader) {
        LogUtil.e(TAG, "videoMergeImage eventID: " + eventID + " srcPath: " + srcPath + " imgTail: " + imgPath +
                " isHeader: " + isHeader);
        if (mMainActivity != null) {
            // The image merge is posted to the UI thread without waiting for it.
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScreenRecordMgr.videoMergeImage(eventID, srcPath, imgPath, isHeader);
                }
            });
        }
    }

    public static void clipVideo(int eventID, String info) {
        LogUtil.e(TAG, "clipVideo eventID: " + eventID + " videoEditJson: " + info);
        // Auth failure reports -1000 under eventID; otherwise the edit JSON goes to
        // generateMomentVideo with the caller's event id.
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordEvent(eventID, -1000, "auth fail");
            }
            return;
        }

        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(eventID, info);
        }
    }

    /**
     * Asks the manager to scan savePath into the album. On completion the listener gets code 0
     * with the content URI, or -911 with the path when the scan yields no URI.
     */
    public static void moveVideoToAlbum(int eventID, String albumName, final String savePath) {
        LogUtil.e(TAG, "MoveVideoToAlbum eventID: " + eventID + " albumName: " + albumName + " srcPath: " + savePath);
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (null != mSRListener) {
                mSRListener.onRecordEvent(eventID, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            // do nothing
        } else {
            // The trailing false is the only difference from moveImageToAlbum, which passes true.
            mScreenRecordMgr.scanSavedMediaFile(eventID, savePath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        mSRListener.onRecordEvent(eventID, 0, uri.toString());
                    } else {
                        mSRListener.onRecordEvent(eventID, -911, path);
                    }
                }
            }, false);
        }
    }

    /**
     * Same flow as moveVideoToAlbum, with the last scan argument set to true.
     */
    public static void moveImageToAlbum(int eventID, String albumName, String savePath) {
        LogUtil.e(TAG, "MovePictureToAlbum eventID: " + eventID + " albumName: " + albumName + " srcPath: " + savePath);
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (null != mSRListener) {
                mSRListener.onRecordEvent(eventID, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            // do nothing
        } else {
            mScreenRecordMgr.scanSavedMediaFile(eventID, savePath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        mSRListener.onRecordEvent(eventID, 0, uri.toString());
                    } else {
                        mSRListener.onRecordEvent(eventID, -911, path);
                    }
                }
            }, true);
        }
    }

    public static void deleteVideoByAlbum(int eventID, String albumName, String path) {
        LogUtil.e(TAG, "DeleteVideoByAlbum eventID: " + eventID + " albumName: " + albumName + " srcPath: " + path);
        if (mMainActivity == null) {
            // do nothing
        } else {
            // With IsSupportGallery on, path is parsed as a content URI and deleted through the
            // ContentResolver. Only an exception leaves result at -1 and reports -1. A delete that
            // matches no rows returns 0, so it ends in the code 0 report, just as when the setting
            // is off.
            if (DefaultSettings.instance.getBoolean("IsSupportGallery", false)) {
                Context c = mMainActivity;
                int result = -1;
                if (c != null) {
                    try {
                        Uri uri = Uri.parse(path);
                        result = c.getContentResolver().delete(uri, null, null);
                    } catch (Exception e) {
                        LogUtil.e("PSR GalleryUtils", "deleteVideoWithUri : " + e.getMessage());
                        result = -1;
                    }
                }
                if (result == -1) {
                    mSRListener.onRecordEvent(eventID, -1, "deleteVideoByAlbum");
                    return;
                }
            }

            mSRListener.onRecordEvent(eventID, 0, "deleteVideoByAlbum");
        }
    }

    public static void setAlbumName(String albumName) {
    }

    public static void cleanWorkFolders(int minutes) {
        LogUtil.e(TAG, "cleanWorkFolders");
        PathUtil.cleanWorkFolders(minutes);
    }

    public static void clearAllOnPostRender() {
        LogUtil.i(TAG, "clearAllOnPostRender");
        // Calls the manager with no null check, so initScreenRecord must have run first.
        mScreenRecordMgr.clearAllOnPostRender();
    }

    public static void onPostRender() {
        // Before init this is a no-op; afterwards every call goes to the manager.
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.onPostRender();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mScreenRecordMgr != null) {
            // Records whether the result was RESULT_OK, then hands all three values to the
            // manager. Before init the result is neither recorded nor passed on.
            mIsActivityResultReady = resultCode == Activity.RESULT_OK;
            mScreenRecordMgr.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRecorderTrigger(boolean trigger) {
    }

    public static void updateTexture(long textureId, long stamp, SerializableRecord surface) {
    }

    public static void updateTexture(long textureId, long stamp, long recordCallBack) {
    }

    public static void setCaptureTexture(long textureId, int width, int height) {
        // Logs only when no texture id is stored yet (key 102202 reads 0) and the new id is not 0.
        // The id, width and height are always stored, but reach the manager only while recording.
        long currentTextureId = ConfigStore.getLong(102202, 0L);
        if (currentTextureId == 0) {
            if (currentTextureId != textureId) {
                LogUtil.i(TAG, "setCaptureTexture: textureId=" + textureId + " width=" + width + " height=" + height);
            }
        }
        ConfigStore.values.put(102202, textureId);
        ConfigStore.putInt(103204, width);
        ConfigStore.putInt(103205, height);
        if (isRecording()) {
            mScreenRecordMgr.setCaptureTexture(textureId, width, height);
        }
    }

    public static void setGameUseRenderAPI(int api) {
        LogUtil.i(TAG, "setGameUseRenderAPI:" + api);
        // Maps engine codes to RecorderTypeMgr constants: 1 stores ENV_OpenGL, 0 stores
        // ENV_Vulkan, and any other value leaves key 103202 unchanged.
        if (api == 1) {
            ConfigStore.putInt(103202, RecorderTypeMgr.ENV_OpenGL);
        } else if (api == 0) {
            ConfigStore.putInt(103202, RecorderTypeMgr.ENV_Vulkan);
        }
    }

    public static void setGameUseColorSpace(int colorSpace) {
        LogUtil.i(TAG, "setGameUseColorSpace:" + colorSpace);
        // 0 stores ColorSpace_Gamma and 1 stores ColorSpace_Linear under key 103206; other values
        // are ignored.
        if (colorSpace == 0) {
            ConfigStore.putInt(103206, RecorderTypeMgr.ColorSpace_Gamma);
        } else if (colorSpace == 1) {
            ConfigStore.putInt(103206, RecorderTypeMgr.ColorSpace_Linear);
        }
    }

    public static void setSystemAudioEnable(boolean enable) {
        LogUtil.i(TAG, "SetSystemAudioEnable " + enable);
        ConfigStore.putBoolean(100027, enable);
    }

    public static void enableMediaPermissionCache(boolean cache) {
        LogUtil.i(TAG, "EnableMediaPermissionCache " + cache);
        ConfigStore.putBoolean(100026, cache);
    }

    public static void enableMediaKeyProfile(boolean enable) {
        LogUtil.i(TAG, "EnableMediaKeyProfile:" + enable);
        ConfigStore.putBoolean(101300, enable);
    }

    public static void enableActivityLayer(boolean enabled) {
        LogUtil.i(TAG, "EnableActivityLayer:" + enabled);
        // Sets both the stored flag and the static field. The field is what the start, stop and
        // close methods test before routing through RecordControllerActivity.
        ConfigStore.putBoolean(100023, enabled);
        mEnableActivityLayer = enabled;
    }

    public static void keepRecordDialogOnBackground(boolean keep) {
        mKeepRecordDialogOnActivityStopped = keep;
    }

    public static void enableCodecHighProfile(boolean enabled) {
        LogUtil.i(TAG, "EnableCodecHighProfile " + enabled);
        ConfigStore.putBoolean(100024, enabled);
    }

    public static void setAutoDetectedTimestamp(int duration, int firstFT, int secondFT, int thirdFT) {
        // Only checks firstFT < secondFT < thirdFT <= duration and logs a rejection. (60, 10, 20,
        // 60) passes, while (60, 10, 10, 30) fails on the first test. Nothing is stored either
        // way.
        if (firstFT >= secondFT || secondFT >= thirdFT || thirdFT > duration) {
            LogUtil.e(TAG, "no meet the requirement : duration >= thirdFT > secondFT > firstFT");
            return;
        }
    }

    public static void stopManualMark() {
        LogUtil.e(TAG, "StopManualMark");
    }

    public static boolean isManualMarking() {
        return false;
    }

    public static boolean isUIControlStatus() {
        boolean isControlUI = RecordManager.getInstance().controlUI;
        LogUtil.e(TAG, "isUIControlStatus" + " isControlUI = " + isControlUI);
        return isControlUI;
    }

    /**
     * Turns a file or content URI string into a file-system path. Returns an empty string before
     * init. Returns null when no branch applies or anything throws.
     */
    public static String getFilePathFromUri(String uriString) {
        Activity activity = mMainActivity;
        if (activity == null) {
            LogUtil.e(TAG, "please initial first");
            return "";
        }
        try {
            Uri uri = Uri.parse(uriString);
            // A file URI already holds the path.
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            if ("content".equals(uri.getScheme())) {
                // External storage document ids have the form volume:relative. For
                // primary:DCIM/a.mp4 the result is the external storage root plus /DCIM/a.mp4;
                // other volumes fall through to null.
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // The download document id is parsed as a numeric row id and appended to the
                    // public downloads URI. A non-numeric id throws NumberFormatException and ends
                    // in null.
                    String documentId = DocumentsContract.getDocumentId(uri);
                    return DisplayUtil.getDataColumn(activity,
                            ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                    Long.parseLong(documentId)), null, null);
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // Media document ids have the form type:id. The type picks the image, video or
                    // audio collection, and the id is matched against _id. An unknown type leaves
                    // contentUri null for getDataColumn.
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    return DisplayUtil.getDataColumn(activity, contentUri, "_id=?", new String[]{split[1]});
                } else {
                    // Any other content authority is queried directly for its data column.
                    return DisplayUtil.getDataColumn(activity, uri, null, null);
                }
            }
        } catch (Exception e) {
            // any failure falls through to null
        }
        return null;
    }

    /**
     * Opens uriString read-only and detaches the raw descriptor, so the caller owns it and must
     * close it. Returns -1 before init or on any failure, including a provider that returns no
     * descriptor.
     */
    public static int getFdFromUri(String uriString) {
        Context context = mMainActivity;
        if (context == null) {
            LogUtil.e(TAG, "please initial first");
            return -1;
        }
        try {
            Uri uri = Uri.parse(uriString);
            int fd = context.getContentResolver().openFileDescriptor(uri, "r").detachFd();
            LogUtil.i("PSR GalleryUtils", "pfd : " + fd);
            return fd;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isRecording() {
        // Reads the state that the listener wrapper updates through RecorderTypeMgr on every
        // event.
        return RecorderTypeMgr.isRecording();
    }

    public static void setVideoQuality(int quality) {
        LogUtil.e(TAG, "SetVideoQuality qualityFlag: " + quality);
        // Stores the level that getVideoQuality reads back from key 100001.
        ConfigStore.putInt(100001, quality);
    }

    public static void setVideoQuality(int qualityType, int quality) {
        LogUtil.i(TAG, "SetVideoQuality type: " + qualityType + " quality: " + quality);
        // Accepts 10 to 4096 inclusive. The value is stored under key 101100 plus qualityType, so
        // qualityType 2 writes key 101102.
        if (quality > 4096 || quality < 10) {
            LogUtil.e(TAG, "quality is must less than 4096 or more than 10");
            return;
        }

        LogUtil.i(TAG, "setVideoQuality type:" + qualityType + ",quality:" + quality);
        ConfigStore.putInt(qualityType + 101100, quality);
    }

    /**
     * Returns {width, height} from a VideoQuality built from the stored level. Level 2 is used
     * when setVideoQuality(int) was never called.
     */
    public static int[] getVideoQuality() {
        int[] result = new int[2];
        int quality = ConfigStore.getInt(100001, 2);
        VideoQuality videoQuality = new VideoQuality(quality);
        result[0] = videoQuality.mVideoWidth;
        result[1] = videoQuality.mVideoHeight;
        return result;
    }

    public static void setVideoResolution(int qualityType, int quality) {
        LogUtil.i(TAG, "SetVideoResolution type: " + qualityType + " resolution: " + quality);
        // Same 10 to 4096 range as setVideoQuality(int, int), stored under key 101100 plus
        // qualityType.
        setVideoQuality(qualityType, quality);
    }

    public static void setVideoBitrate(int qualityType, int bitrate) {
        LogUtil.i(TAG, "SetVideoBitrate type: " + qualityType + " bitrate: " + bitrate);
        // Accepts 1,000,000 to 20,000,000 inclusive. The value is stored under key 101200 plus
        // qualityType, so qualityType 1 writes key 101201.
        if (bitrate > 20000000 || bitrate < 1000000) {
            LogUtil.e(TAG, "bitrate is must less than 20000000 or more than 1000000");
            return;
        }

        LogUtil.i(TAG, "setVideoBitrate" + " type:" + qualityType + ",quality:" + bitrate);
        ConfigStore.putInt(qualityType + 101200, bitrate);
    }

    public static void showConsole() {
        // Uses the activity from init, which is null before initScreenRecord runs.
        RecordManager.getInstance().showOverlay(mMainActivity);
    }

    public static void setShareRenderContext() {
        LogUtil.i(TAG, "setShareRenderContext");
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.setShareRenderContext();
        }
    }

    public static void setCaptureSource(int source) {
        LogUtil.i(TAG, "setCaptureSource:" + source);
        // The source cannot be changed while recording or before init.
        if (mScreenRecordMgr != null && !isRecording()) {
            mScreenRecordMgr.setCaptureSource(source);
        }
    }

    public static int getCaptureSource() {
        if (mScreenRecordMgr != null) {
            return mScreenRecordMgr.getCaptureSource();
        }
        // Returns 0 while no manager exists.
        return 0;
    }

    public static void setLoggerLevel(int level) {
        // Applies the same level to this package's logging and to the codec SDK.
        LogUtil.setTraceLevel(level);
        MMCodecSdk.getInstance().SetLogLevel(level);
    }

    public static void setScreenResolution(int width, int height) {
        LogUtil.i(TAG, "SetScreenResolution width: " + width + " height: " + height);
        // Both sizes must be positive or nothing is stored; width goes to key 101204 and height to
        // 101205.
        if (width > 0 && height > 0) {
            ConfigStore.putInt(101204, width);
            ConfigStore.putInt(101205, height);
        }
    }

    public static void setWwiseListenerStatus(boolean status) {
        MMCodecSdk.getInstance().SetWwiseListenerStatus(status);
    }

    public static void setFrameRate(int frameRate) {
        LogUtil.i(TAG, "SetFrameRate frameRate: " + frameRate);
        // Accepts 25 to 120 inclusive: 30 is stored under key 100025, while 24 is rejected with a
        // log.
        if (frameRate > 120 || frameRate < 25) {
            LogUtil.e(TAG, "bitrate is must less than 120 or more than 25");
            return;
        }

        LogUtil.i(TAG, "setFrameRate frameRate:" + frameRate);
        ConfigStore.putInt(100025, frameRate);
    }

    public static void setLifeCycleBroadcastEnable(boolean enable) {
        LogUtil.i(TAG, "SetLifeCycleBroadcastEnable " + enable);
        // Controls whether lifecycle events reach the listener as event 5. While on, it also stops
        // the activity-start handler from reshowing the dialog.
        mIsActivityLifeCycleEnable = enable;
    }

    public static void enableInGameAudio(boolean enable) {
        LogUtil.e(TAG, "EnableInGameAudio enable: " + enable);
        ConfigStore.putBoolean(100008, enable);
    }

    public static void enableBgmMix(boolean value) {
        ConfigStore.putBoolean(100004, value);
    }

    public static void setVideoOrientation(int orientation) {
        // The orientation is stored only while isRecording returns false.
        if (!isRecording()) {
            LogUtil.i(TAG, "setVideoOrientation:" + orientation);
            ConfigStore.putInt(100022, orientation);
        }
    }

    public static void generateVideoCover(int eventID, String param) {
        // Same manager call as getVideoMd5 but with the cover flag on, behind an auth check that
        // reports -1000 under eventID.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordEvent(eventID, -1000, "auth fail");
            }
            return;
        }
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(eventID, param, true);
        }
    }

    public static void generateMomentsVideo(String param) {
        // Auth failure is reported under fixed event 3, and the manager is given -1 as the event
        // id.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordEvent(3, -1000, "auth fail");
            }
            return;
        }
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(-1, param);
        }
    }

    public static void setUseScreenMaxSize(boolean enabled) {
        LogUtil.i(TAG, "SetUseScreenMaxSize" + enabled);
        ConfigStore.putBoolean(100029, enabled);
    }

    public static void setAutoProfileLevel(boolean enabled) {
        ConfigStore.putBoolean(100028, enabled);
    }

    public static void unLockRecorderPosition() {
        LogUtil.e(TAG, "UnLockRecorderPosition");
        // Clears the stored lock flag and RecordManager's flag, then unlocks dragging on each
        // panel that is present, not removed and drag-locked.
        ConfigStore.putBoolean(100005, false);
        RecordManager manager = RecordManager.getInstance();
        manager.positionLocked = false;
        RecordDialog panel = manager.panel;
        if (panel != null && !panel.removed && panel.dragLocked) {
            panel.dragLocked = false;
        }
        ExpandDialog clickPanel = manager.clickPanel;
        if (clickPanel != null && !clickPanel.removed && clickPanel.dragLocked) {
            clickPanel.dragLocked = false;
        }
    }

    public static void enableHighPerformance(boolean enable) {
        // initScreenRecord reads this flag when it chooses the manager, so set it before init.
        ConfigStore.putBoolean(100021, enable);
    }

    public static void pxaLogout() {
        PXAuthSdk.getInstance().verifyDestroy();
    }

    public static String pxaGetSdkVersion() {
        String sdkVersion = PXAuthSdk.getInstance().getSDKVersion();
        LogUtil.i(TAG, "pxaGetSdkVersion version:" + sdkVersion);
        return sdkVersion;
    }

    public static int pxaSetSecretKey(String secretKey) {
        // The auth SDK's result code is returned unchanged after logging.
        int ret = PXAuthSdk.getInstance().setSecretKey(secretKey);
        LogUtil.i(TAG, "pxaSetSecretKey ret:" + ret);
        return ret;
    }

    public static void enableVariableIsRecording(boolean enabled) {
        MMCodecSdk.getInstance().EnableVariableIsRecording(enabled);
    }

    public static boolean isNeedToDropFrame(int frameRate) {
        // Uses a fixed gap of 33,000,000 ns, about 30 frames per second. The first call stores the
        // time and keeps the frame. A call 20 ms later is dropped and the base stays put. A call
        // at 40 ms is kept and becomes the new base.
        long curTime = System.nanoTime();
        long baseTime = mLastFrameTime;
        if (baseTime == 0) {
            mLastFrameTime = curTime;
            return false;
        } else {
            if (curTime - baseTime < 33000000) {
                return true;
            }
            mLastFrameTime = curTime;
            return false;
        }
    }

    public static String getSDKVersion() {
        LogUtil.e(TAG, "getSDKVersion:7.0.2");
        return "7.0.2";
    }

    public static void updateRedDot(boolean visible) {
        LogUtil.e(TAG, "UpdateRedDot isRedDot: " + visible);
        // Sets the shared red-dot flag of each panel that exists and posts message 1 with the
        // Boolean to that panel's handler, so the view change runs on that handler's thread.
        RecordManager manager = RecordManager.getInstance();
        RecordDialog panel = manager.panel;
        if (panel != null) {
            RecordDialog.redDotVisible = visible;
            Message message = Message.obtain();
            message.what = 1;
            message.obj = visible;
            panel.uiHandler.sendMessage(message);
        }
        ExpandDialog clickPanel = manager.clickPanel;
        if (clickPanel != null) {
            ExpandDialog.redDotShown = visible;
            Message message = Message.obtain();
            message.what = 1;
            message.obj = visible;
            clickPanel.progressHandler.sendMessage(message);
        }
    }

    public static void notifySpaceNotEnough() {
        LogUtil.e(TAG, "NotifySpaceNotEnough");
        // Posts the tip text from resources with a RecordDialogTask (argument 3) to the main
        // thread. Nothing happens before init or without the record panel.
        Context context = mMainActivity;
        if (context == null) {
            LogUtil.e(TAG, "please invoke init first");
            return;
        }
        String tips = context.getResources().getString(R.string.psr_space_not_enough_tips);
        RecordDialog panel = RecordManager.getInstance().panel;
        if (panel != null) {
            SrCommon.runOnMainThread(new RecordDialogTask(panel, tips, 3));
        }
    }

    public static void scaleRecorderDialog(float xValue, float yValue) {
        LogUtil.e(TAG, "scaleRecorderDialog x=" + xValue + ", y=" + yValue);
        // Non-positive factors become 1 before storing: (0, 1.5) stores x 1 and y 1.5 under keys
        // 103211 and 103212.
        if (yValue <= 0) {
            yValue = 1f;
        }
        if (xValue <= 0) {
            xValue = 1f;
        }
        ConfigStore.putFloat(103211, xValue);
        ConfigStore.putFloat(103212, yValue);
    }

    public static void lockRecorderPosition() {
        LogUtil.e(TAG, "LockRecorderPosition");
        // Always stores the lock. Panels are locked only on the first call after an unlock,
        // because a repeated call finds positionLocked already true.
        ConfigStore.putBoolean(100005, true);
        RecordManager manager = RecordManager.getInstance();
        if (!manager.positionLocked) {
            manager.positionLocked = true;
            RecordDialog panel = manager.panel;
            if (panel != null && !panel.removed) {
                panel.lockDrag();
            }
            ExpandDialog clickPanel = manager.clickPanel;
            if (clickPanel != null && !clickPanel.removed) {
                clickPanel.lockDrag();
            }
        }
    }

    /**
     * Returns 0 for granted, -17 for denied or before init, and -1000 on auth failure. Below API
     * 23 every permission counts as granted, and from API 29 WRITE_EXTERNAL_STORAGE does too.
     * Otherwise the prefixed name is checked through DisplayUtil.
     */
    public static int checkSDKPermission(String permission) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            return -1000;
        }

        if (null == mMainActivity) {
            return -17;
        }

        int sdkInt = Build.VERSION.SDK_INT;
        Activity activity = ScreenRecordAssistant.mMainActivity;
        if (sdkInt < 23) {
            return 0;
        }

        if (sdkInt >= 29 && "WRITE_EXTERNAL_STORAGE".equals(permission)) {
            return 0;
        } else {
            if (DisplayUtil.hasPermission(activity, ANDROID_PERMISSION_PREFIX + permission)) {
                return 0;
            } else {
                return -17;
            }
        }
    }

    /**
     * Reports through the listener as JSON such as {"permission" :"CAMERA", "isGrant": true },
     * with code 0 for granted and -17 for denied. Auth failure reports -1000 under eventId.
     * Nothing is reported before init. Below API 23, granted is reported at once.
     */
    public static void requestSDKPermission(final int eventId, final String permission) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordEvent(eventId, -1000, "auth fail");
            }
            return;
        }
        final String permissionResultFormat = "{\"permission\" :\"" + permission + "\", \"isGrant\": %s }";
        if (mMainActivity == null) {
            // do nothing
        } else if (Build.VERSION.SDK_INT < 23) {
            mSRListener.onRecordEvent(eventId, 0, String.format(permissionResultFormat, Boolean.TRUE));
        } else {
            Activity activity = ScreenRecordAssistant.mMainActivity;
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(String permission, boolean isGrant) {
                    mSRListener.onRecordEvent(eventId, isGrant ? 0 : -17, String.format(permissionResultFormat, Boolean.valueOf(isGrant)));
                }
            };
            String fullPermissionName = ScreenRecordAssistant.ANDROID_PERMISSION_PREFIX + permission;

            // The request runs on the main thread, and the callback reports the result later, once
            // onRequestPermissionsResult delivers it.
            SrCommon.runOnMainThread(new PermissionRequestTask(activity, callback, fullPermissionName));
        }
    }

    /**
     * The host activity must forward its permission result here. Only the first permission and
     * result are read, and empty arrays report "permission not found" as not granted. The current
     * dialog is closed even when it has no callback.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RuntimePermissionDialog dialog = RuntimePermissionDialog.current;
        if (dialog != null) {
            LogUtil.w("PSR RuntimePermissionDialog", "onRequestPermissionsResult is called");
            ResultCallback callback = dialog.callback;
            if (callback != null) {
                boolean granted = false;
                String permission;
                if (permissions.length > 0 && grantResults.length > 0) {
                    permission = permissions[0];
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    }
                } else {
                    permission = "permission not found";
                }
                callback.onResult(permission, granted);
            }
            dialog.close(dialog.permissionContext);
        }
    }

    /**
     * Build values are read once and cached in static fields. A JSON failure is logged, and
     * whatever was filled is still returned as a string.
     */
    public static String getDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            if (null == mModelName) {
                mModelName = Build.MODEL;
            }

            if (0 == mSDKInt) {
                mSDKInt = Build.VERSION.SDK_INT;
            }

            if (null == mManufacture) {
                mManufacture = Build.MANUFACTURER;
            }

            if (null == mBrand) {
                mBrand = Build.BRAND;
            }

            deviceInfo.put("SystemVersion", mSDKInt);
            deviceInfo.put("DeviceType", mModelName);
            deviceInfo.put("Manufacturer", mManufacture);
            deviceInfo.put("Brand", mBrand);
            deviceInfo.put("SdkVersion", "7.0.2");
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return deviceInfo.toString();
    }

    /**
     * Returns free space in whole MB cast to int. Auth failure returns 0 and reports event 6 with
     * -1000.
     */
    public static int getFreeDiskSpace() {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (null != mSRListener) {
                mSRListener.onRecordEvent(6, -1000, "auth fail");
            }
            return 0;
        }

        return (int) (DisplayUtil.getFreeDiskSpaceMB());
    }

    public static void showFloatTips(String tips) {
        // Uses a default duration of 3000 ms.
        showFloatTips(tips, 3000);
    }

    public static void showFloatTips(String tips, int durationMs) {
        LogUtil.e(TAG, "ShowFloatTips durationMs=" + durationMs);
    }

    public static void setWatermark(String watermarkFilePath, float xPosition, float yPosition) {
        // The file path goes straight into ConfigStore.values, and the position is stored as two
        // floats; none of the values is checked.
        ConfigStore.values.put(100018, watermarkFilePath);
        ConfigStore.putFloat(100019, xPosition);
        ConfigStore.putFloat(100020, yPosition);
    }

    /**
     * Returns the dialog center as ratios in JSON, from the record panel first, then the click
     * panel. Both values are -1 when neither panel is shown or before init.
     */
    public static String getRecorderDialogPositionPercent() {
        if (mMainActivity != null) {
            RecordManager manager = RecordManager.getInstance();
            RecordDialog panel = manager.panel;
            PointF pos;
            if (panel != null && !panel.removed) {
                pos = panel.getCenterRatio();
            } else {
                ExpandDialog clickPanel = manager.clickPanel;
                if (clickPanel != null && !clickPanel.removed) {
                    pos = clickPanel.getCenterRatio();
                } else {
                    pos = new PointF(-1f, -1f);
                }
            }
            return "{\"x\":" + pos.x + ", \"y\":" + pos.y + "}";
        }
        return "{\"x\":-1, \"y\": -1}";
    }

    /**
     * Turns a media content URI into a FileProvider URI that packageName may read. It reads the
     * path from the DATA column, builds the URI under authority and checks that packageName
     * accepts an ACTION_SEND with it. It then grants read access and reports the URI with code 0.
     * Each failure reports -20 with a reason, and auth failure reports -1000.
     */
    public static void convertUri(final int eventID, String uri, String authority, String packageName) {
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordEvent(eventID, -1000, "auth fail");
            }
            return;
        }
        Uri fileProviderUri;
        final Context context = mMainActivity;
        try {
            String filePath = null;
            // A null activity makes this query throw inside the try, and FileProvider throws for
            // files outside its configured paths. Both cases end in the -20 report below.
            Cursor cursor = context.getContentResolver().query(Uri.parse(uri),
                    new String[]{MediaStore.Images.Media.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                LogUtil.e(TAG, "convertUri: Get Media Path from Uri:" + uri + "FAIL");
                if (mSRListener != null) {
                    mSRListener.onRecordEvent(eventID, -20, "Get Media Path from Uri FAIL");
                }
                return;
            }
            LogUtil.i(TAG, "convertUri: Get Media Path: " + filePath + ". from Uri: " + uri);

            File file = new File(filePath);
            fileProviderUri = FileProvider.getUriForFile(context, authority, file);
            LogUtil.i(TAG, "convertUri: Get FileProvider Uri " + fileProviderUri);
        } catch (Exception e) {
            LogUtil.e(TAG, "convertUri: Convert Uri Error " + e.getMessage());
            e.printStackTrace();

            if (mSRListener != null) {
                mSRListener.onRecordEvent(eventID, -20, "Convert Uri FAIL");
            }
            return;
        }
        // The intent is built only to ask the package manager which activities accept it; it is
        // not started here.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("*/*");
        String[] mimeTypes = new String[]{"image/*", "video/*"};
        share.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        share.putExtra(Intent.EXTRA_STREAM, fileProviderUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        boolean supported = false;
        // packageName must own at least one matching activity; otherwise no permission is granted.
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (Objects.equals(resolveInfo.activityInfo.packageName, packageName)) {
                supported = true;
                break;
            }
        }

        if (!supported) {
            LogUtil.e(TAG, "convertUri: Not Supported packageName " + packageName);
            if (mSRListener != null) {
                mSRListener.onRecordEvent(eventID, -20, "Not Supported packageName");
            }
            return;
        }

        context.grantUriPermission(packageName, fileProviderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (mSRListener != null) {
            mSRListener.onRecordEvent(eventID, 0, fileProviderUri.toString());
        }
    }

    public static void setCoverSize(int width, int height) {
        LogUtil.e(TAG, "setCoverSize width: " + width + " height: " + height);
        // Both sizes must be positive; height is stored under key 100017 and width under 100016.
        if (width > 0 && height > 0) {
            ConfigStore.putInt(100017, height);
            ConfigStore.putInt(100016, width);
        }
    }

    public static void setCoverCompression(float compression) {
        LogUtil.e(TAG, "setCoverCompression compression: " + compression);
        // Clamps into 0.1 to 1.0 before storing under key 103209: 0.05 becomes 0.1 and 1.3 becomes
        // 1.0.
        if (compression < 0.1f) {
            compression = 0.1f;
        }
        if (compression > 1f) {
            compression = 1f;
        }
        ConfigStore.putFloat(103209, compression);
    }

    public static void setCaptureTextureFormat(int format) {
        LogUtil.i(TAG, "setCaptureTextureFormat:" + format);
        // 0 selects RGBA and 1 selects BGRA under key 103208; other values are ignored.
        if (format == 0) {
            ConfigStore.putInt(103208, RecorderTypeMgr.TYPE_CAPTURE_TEXTURE_FORMAT_RGBA);
        } else if (format == 1) {
            ConfigStore.putInt(103208, RecorderTypeMgr.TYPE_CAPTURE_TEXTURE_FORMAT_BGRA);
        }
    }

    public static void setCaptureTextureFlipY(boolean enabled) {
        LogUtil.i(TAG, "setCaptureTextureFlipY:" + enabled);
        ConfigStore.putBoolean(103207, enabled);
    }

    public static void setScreenSizeCheckEnabled(boolean enabled) {
        ConfigStore.putBoolean(103210, enabled);
    }

    public static void setScreenDrawFrameStatus(boolean enabled) {
        LogUtil.i(TAG, "setScreenDrawFrameStatus " + enabled);
    }

    public static void setMinAvailableSpaceMB(int space) {
        LogUtil.i(TAG, "SetMinAvailableSpaceMB " + space);
        // Before init the value is dropped; afterwards it goes straight to the manager.
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.setMinAvailableSpaceMB(space);
        }
    }
}
