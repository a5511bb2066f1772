/*
 * Turns a change in the quality radio group into a video quality type and passes it straight to
 * ScreenRecordAssistant.setVideoQuality; the listener holds no state of its own.
 */
package com.rallaria.srp.recorder;

import android.widget.RadioGroup;

import com.rallaria.pandora.srp.R;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class QualityListener implements RadioGroup.OnCheckedChangeListener {

    public QualityListener(FloatConsoleView consoleView) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int quality;
        // Quality types 0 to 3 are 360p, 540p, 720p and 1080p. Unknown ids change nothing.
        if (checkedId == R.id.quality_360) quality = 0;
        else if (checkedId == R.id.quality_540) quality = 1;
        else if (checkedId == R.id.quality_720) quality = 2;
        else if (checkedId == R.id.quality_1080) quality = 3;
        else return;
        // Reached only for the four known buttons; for example, checking quality_720 sends 2.
        ScreenRecordAssistant.setVideoQuality(quality);
    }
}
