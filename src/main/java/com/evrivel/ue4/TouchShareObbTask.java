/*
 * Fetches OBB files into the activity's OBB directory and then asks the manager whether all of
 * them are present. On success it clears the notification, drops the downloading flag and calls
 * onObbReady on the UI thread. If the fetch throws or files are missing, it drops the flag and, on
 * the UI thread, logs the reason and starts the Google Play download.
 */
package com.evrivel.ue4;

import android.app.Activity;

/**
 * The TouchShare OBB download task: fetches the OBB into getObbDir(), then reports the files
 * ready or falls back to the Google Play download.
 */
final class TouchShareObbTask implements Runnable {
    private final ObbPreparationManager manager;
    private final Activity activity;

    TouchShareObbTask(ObbPreparationManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void run() {
        String failure;
        try {
            TouchShareSource.fetchObb(activity.getObbDir());
            if (manager.hasAllObbFiles()) {
                manager.clearObbNotification();
                manager.mIsTouchShareObbDownloading = false;
                activity.runOnUiThread(() -> {
                    if (manager.mCallback != null) manager.mCallback.onObbReady();
                });
                return;
            }
            failure = "TouchShare OBB download found no files";
        } catch (Exception e) {
            failure = "TouchShare OBB download failed: " + e;
        }
        manager.mIsTouchShareObbDownloading = false;
        // The lambda can only capture effectively final values, so the reason is copied into a
        // final local.
        final String reason = failure;
        activity.runOnUiThread(() -> {
            manager.logDebug(reason);
            manager.startGoogleDownload(activity);
        });
    }
}
