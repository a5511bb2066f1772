package com.rallaria.pandora.srp;

/**
 * Receives recording events. ScreenRecordService reports start failure as (1, 1003) and
 * interruption as (2, 1006).
 */
public interface OnRecordListener {

        /**
         * Reports a recording event.
         *
         * @param recorder recorder type
         * @param event    event code
         * @param info     extra information, e.g. an error message
         */
        void onRecordEvent(int recorder, int event, String info);

}
