// Stand-in for the host's Google Play expansion-file download screen; the Play downloader
// service itself cannot run here.
package com.tencent.igfitce;

import android.app.Activity;
import android.os.Bundle;

public class DownloaderActivity extends Activity {
    private static DownloaderActivity sRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sRunning = this;
    }

    @Override
    protected void onDestroy() {
        if (sRunning == this) sRunning = null;
        super.onDestroy();
    }

    /** Clean-up hook run before the download notification is cancelled. */
    public static void B() {
        if (sRunning != null) sRunning.finish();
    }
}
