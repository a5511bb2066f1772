/*
 * Runnable that does the delayed gallery copy, reading every argument from its
 * ScanPermissionListener and the protocol's current activity.
 */
package com.rallaria.pandora.nsr;

import com.rallaria.srp.recorder.DisplayUtil;

public class ScanRunnable implements Runnable {

    public final ScanPermissionListener listener;

    public ScanRunnable(ScanPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.isPicture) {
            DisplayUtil.movePictureToAlbum(listener.protocol.activity, listener.filePath, listener.mimeType, listener.scanListener);
        } else {
            DisplayUtil.moveVideoToAlbum(listener.protocol.activity, listener.filePath, listener.mimeType, listener.scanListener);
        }
    }
}
