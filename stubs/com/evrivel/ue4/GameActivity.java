// Stand-in for the game engine's host activity (the engine ships the real one): it keeps the
// engine's static "current activity" and makes the engine's start-up calls into the joined parts.
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alletia.flutter.im.MeemoBGService;
import com.alletia.meemo.appwidget.AppWidgetHelper;
import com.alletia.meemo.utils.AppConfigs;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.tencent.igfitce.DownloaderActivity;

public class GameActivity extends Activity implements ObbPreparationManager.ObbPreparationCallback {
    private static final String TAG = "GameActivity";

    public static GameActivity _activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _activity = this;
        com.tencent.imsdk.android.tools.T.mGlobalActivityUpToDate = this;
        AppConfigs.setContext(this);
        AppWidgetHelper.INSTANCE.launchTriggerWidgetRefresh(this);
        ObbPreparationManager.getInstance(this).prepareObbFiles(this, this);
        ScreenRecordAssistant.initScreenRecord(this);
        startService(new Intent(this, MeemoBGService.class).setAction("game_start"));
        MeemoBGService.Companion.bindMeemoService(this);
    }

    @Override
    protected void onDestroy() {
        MeemoBGService.Companion.unbindMeemoService(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onObbReady() {
        Log.i(TAG, "OBB ready");
    }

    @Override
    public void onStartGoogleDownload() {
        Log.i(TAG, "OBB: starting the Google Play download");
        startActivity(new Intent(this, DownloaderActivity.class));
    }

    @Override
    public void onLogDebug(String message) {
        Log.d(TAG, "OBB: " + message);
    }
}
