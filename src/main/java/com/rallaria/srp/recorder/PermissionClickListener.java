/*
 * Click handler that requests the RECORD_AUDIO permission through ScreenRecordAssistant with
 * request code 1001; the constructor argument is not kept.
 */
package com.rallaria.srp.recorder;

import android.view.View;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class PermissionClickListener implements View.OnClickListener {
    public PermissionClickListener(FloatConsoleView floatConsoleView) {
    }

    @Override
    public void onClick(View view) {
        ScreenRecordAssistant.requestSDKPermission(1001, "RECORD_AUDIO");
    }
}
