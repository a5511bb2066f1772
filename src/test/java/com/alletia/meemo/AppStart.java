package com.alletia.meemo;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher would: the MAIN/LAUNCHER activity of the manifest, under
 * Robolectric, printing what the joined parts report at start. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(context, info.activityInfo.name);
        System.out.println("Starting " + info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // As the system would, each service the start binds or starts is created once; a bind
        // (Robolectric lists it among the started services, without an action) gets onBind, a
        // start its start command.
        Map<String, Service> services = new HashMap<>();
        for (Intent started; (started = shadowOf((Application) context).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            if (started.getAction() == null) service.onBind(started);
            else service.onStartCommand(started, 0, 1);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started: " + activity.getClass().getName()
                + (next == null ? "" : ", then " + next.getComponent().getClassName()));
    }
}
