package com.evrivel.ue4;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.tencent.igfitce.DownloaderActivity;

/**
 * Manager for OBB (Android expansion file) preparation, either through a TouchShare
 * download or through the Google Play download.
 */
public class ObbPreparationManager {
    /**
     * Manages OBB preparation for one process-wide instance.
     */
    private static final String TAG = "ObbPreparationManager";
    
    /**
     * Callback interface for OBB preparation events
     */
    public interface ObbPreparationCallback {
        /** Called when OBB files are ready */
        void onObbReady();
        
        /** Called when Google Play download should start */
        void onStartGoogleDownload();
        
        /** Called to log debug messages */
        void onLogDebug(String message);
    }

    boolean mIsTouchShareObbDownloading = false;
    ObbPreparationCallback mCallback;
    Context mContext;

    private Activity mActivity;

    private static ObbPreparationManager sInstance;

    /**
     * Gets the singleton instance
     */
    public static synchronized ObbPreparationManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so mContext holds no caller activity.
            sInstance = new ObbPreparationManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private ObbPreparationManager(Context context) {
        mContext = context;
    }

    /**
     * Any failure here is logged and swallowed, so clearing the notification never throws to the
     * caller.
     */
    final void clearObbNotification()
    {
        try {
            DownloaderActivity.B();

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService may return null.
            if (notificationManager != null)
            {
                notificationManager.cancel(1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    final void logDebug(String message) {
        if (mCallback != null) {
            mCallback.onLogDebug(message);
        }
    }

    /**
     * Starts the TouchShare OBB download on a background thread
     */
    private void tryTouchShareObbFirst(final Activity activity) {
        logDebug("Checking TouchShare OBB availability");

        // Guards against starting a second download thread while the flag is set.
        if (mIsTouchShareObbDownloading) {
            logDebug("TouchShare OBB download already in progress");
            return;
        }

        mIsTouchShareObbDownloading = true;

        logDebug("TouchShare data found, attempting OBB download");

        new Thread(new TouchShareObbTask(this, activity)).start();
    }

    /**
     * Checks if all required OBB files exist
     */
    public boolean hasAllObbFiles() {
        // Before prepareObbFiles, or after reset, this reports missing files.
        if (mActivity == null) return false;

        return DownloadShim.expansionFilesDelivered(mActivity);
    }

    /**
     * Checks if TouchShare OBB download is in progress
     */
    public boolean isTouchShareDownloading() {
        return mIsTouchShareObbDownloading;
    }
    
    /**
     * Starts the OBB preparation process.
     * Below API 36 the Google Play download is started; otherwise existing files are
     * reported as ready or a TouchShare download is tried.
     * @param activity The activity context
     * @param callback Callback to receive preparation events
     */
    public void prepareObbFiles(final Activity activity, ObbPreparationCallback callback) {
        // Stored before the version check so logDebug and hasAllObbFiles can use them.
        mCallback = callback;
        mActivity = activity;

        // Check Android version (API 36+)
        if (Build.VERSION.SDK_INT < 36) {
            logDebug("Android version too low (API " + Build.VERSION.SDK_INT + "), requires Android 16 (API 36)+");
            // Below API 36 the Google download starts even if the files already exist.
            startGoogleDownload(activity);
            return;
        }

        if (hasAllObbFiles()) {
            logDebug("OBB files already exist");
            if (mCallback != null) {
                mCallback.onObbReady();
            }
        }
        else {
            tryTouchShareObbFirst(activity);
        }
    }
    
    /**
     * Resets the manager state.
     */
    public void reset() {
        // Afterwards logDebug is silent and hasAllObbFiles returns false until prepareObbFiles
        // runs again.
        mIsTouchShareObbDownloading = false;
        mCallback = null;
        mActivity = null;
    }

    /**
     * Asks the callback to start the Google Play download
     */
    public void startGoogleDownload(Activity activity) {
        logDebug("Starting Google Play OBB download activity");
        // Without a callback this only logs, and logging is silent too.
        if (mCallback != null) {
            mCallback.onStartGoogleDownload();
        }
    }
}
