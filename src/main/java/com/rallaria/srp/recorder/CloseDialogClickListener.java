/*
 * Click handler that closes the recorder dialog through ScreenRecordAssistant; the console view
 * passed to the constructor is not kept.
 */
package com.rallaria.srp.recorder;

import android.view.View;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class CloseDialogClickListener implements View.OnClickListener{

    public CloseDialogClickListener(FloatConsoleView floatConsoleView){
    }

    @Override
    public void onClick(View view) {
        ScreenRecordAssistant.closeRecorderDialog();
    }
}
