/*
 * Holds the arguments of a pending gallery copy while WRITE_EXTERNAL_STORAGE is being requested.
 * Once granted, the copy runs on a new thread through ScanRunnable.
 */
package com.rallaria.pandora.nsr;

import android.media.MediaScannerConnection;

import com.rallaria.srp.recorder.ResultCallback;

public class ScanPermissionListener implements ResultCallback {

    public final IRecorderProtocol protocol;
    public final boolean isPicture;
    public final String filePath;
    public final String mimeType;
    public final MediaScannerConnection.OnScanCompletedListener scanListener;
    public final int eventId;

    public ScanPermissionListener(IRecorderProtocol protocol, boolean isPicture, String filePath, String mimeType, MediaScannerConnection.OnScanCompletedListener scanListener, int eventId) {
        this.protocol = protocol;
        this.isPicture = isPicture;
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.scanListener = scanListener;
        this.eventId = eventId;
    }

    @Override
    public void onResult(String permission, boolean granted) {
        if (granted) {
            new Thread(new ScanRunnable(this)).start();
        } else {
            // Denial is reported as -17 through the protocol's listener, which must be set by
            // then.
            protocol.recordListener.onRecordEvent(eventId, -17, "WRITE_EXTERNAL_STORAGE denied");
        }
    }
}
