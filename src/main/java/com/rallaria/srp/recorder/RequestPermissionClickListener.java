/*
 * Click handler that calls ScreenRecordAssistant.requestSDKPermission with 1000 and the
 * WRITE_EXTERNAL_STORAGE name; the console view argument is ignored.
 */
package com.rallaria.srp.recorder;

import android.view.View;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class RequestPermissionClickListener implements View.OnClickListener{

    public RequestPermissionClickListener(FloatConsoleView view){
    }

    @Override
    public void onClick(View view) {
        ScreenRecordAssistant.requestSDKPermission(1000, "WRITE_EXTERNAL_STORAGE");
    }
}
