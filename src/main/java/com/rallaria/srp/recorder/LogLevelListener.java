/*
 * Maps the checked log-level radio button to a level, from 0 for off to 5 for all, and passes it
 * to ScreenRecordAssistant.setLoggerLevel.
 */
package com.rallaria.srp.recorder;

import android.widget.RadioGroup;

import com.rallaria.pandora.srp.R;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class LogLevelListener implements RadioGroup.OnCheckedChangeListener {

    /**
     * The console view argument is not kept.
     */
    public LogLevelListener(FloatConsoleView consoleView) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int level;
        if (checkedId == R.id.log_level_off) level = 0;
        else if (checkedId == R.id.log_level_error) level = 1;
        else if (checkedId == R.id.log_level_warning) level = 2;
        else if (checkedId == R.id.log_level_info) level = 3;
        else if (checkedId == R.id.log_level_debug) level = 4;
        else if (checkedId == R.id.log_level_all) level = 5;
        else return;
        ScreenRecordAssistant.setLoggerLevel(level);
    }
}
