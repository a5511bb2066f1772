package com.rallaria.pandora.srp;

/**
 * Receives recording events. ScreenRecordService reports start failure as (1, 1003) and
 * interruption as (2, 1006).
 */
public interface OnRecordListener {

        /**
         * Reports a recording event.
         *
         * @param eventID   event id
         * @param errorCode result code, 0 for success
         * @param extraInfo extra information, e.g. an error message
         */
        void onRecordEvent(int eventID, int errorCode, String extraInfo);

}
