package com.rallaria.pandora.nsr;

import android.app.Activity;

import com.rallaria.srp.recorder.DefaultRecordMgr;

/**
 * The record manager chosen when high performance is enabled (config 100021) on API 27 and
 * above. It records the same way as DefaultRecordMgr.
 */
public class ScreenRecordMgr extends DefaultRecordMgr {
    public ScreenRecordMgr(Activity activity) {
        super(activity);
    }
}
