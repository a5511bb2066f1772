package com.alletia.meemo;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;

import com.alletia.flutter.im.MeemoBGService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as tests run it: a bind to the background service gets its component and a binder, as
 * the system gives; Robolectric otherwise connects with nulls.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MeemoBGService.class), new Binder());
    }
}
