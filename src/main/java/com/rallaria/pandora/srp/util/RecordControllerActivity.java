/*
 * Short-lived activity that passes recorder commands to the shared recorder held in
 * ScreenRecordAssistant.mScreenRecordMgr. launch starts it with a type extra, and onCreate either
 * sets up recording for types 1 and 2 or stops recording and closes for 103. For the setup types
 * it stays open until onActivityResult hands the result to the recorder and finishes.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class RecordControllerActivity extends Activity
{
    public IRecorderProtocol recorder;
    public static void launch(int type, Context ctx) {
        Intent i = new Intent();
        i.putExtra("key_type", type);
        i.setClass(ctx, RecordControllerActivity.class);
        ctx.startActivity(i);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recorder.handleActivityResult(requestCode, resultCode, data);
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 103, so a bare launch stops recording; any other type does
        // nothing and leaves the activity open.
        int type = getIntent().getIntExtra("key_type", 103);
        recorder = ScreenRecordAssistant.mScreenRecordMgr;
        // 1、2：准备录制环境；103：停止录制
        switch (type) {
        case 1:
        case 2:
            recorder.initRecordEnv(this);
            recorder.prepareRecordEnv(type);
            break;
        case 103:
            recorder.stopRecord(RecorderTypeMgr.TYPE_STOP_REASON_DEFAULT);
            this.finish();
            break;
        }
    }
}
