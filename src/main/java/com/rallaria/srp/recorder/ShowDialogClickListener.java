/*
 * Click handler that opens the recorder dialog through ScreenRecordAssistant with arguments 0.5f
 * and 0.5f; the console view argument is unused.
 */
package com.rallaria.srp.recorder;

import android.view.View;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class ShowDialogClickListener implements View.OnClickListener{

    public ShowDialogClickListener(final FloatConsoleView floatConsoleView){
    }

    @Override
    public void onClick(View view) {
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
    }
}
