package com.alletia.meemo;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
        // The manifest's services (those the app may bind) are created as the system would, and a
        // bind gets the service's own binder; Robolectric connects to nothing by itself.
        Map<String, Service> services = new HashMap<>();
        Set<Intent.FilterComparison> binds = new HashSet<>();
        for (ServiceInfo s : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            if (s.permission != null) continue;
            Service service = Robolectric.buildService(Class.forName(s.name).asSubclass(Service.class)).create().get();
            services.put(s.name, service);
            Intent bind = new Intent().setClassName(context, s.name).setPackage(context.getPackageName());
            binds.add(new Intent.FilterComparison(bind));
            shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                    bind, bind.getComponent(), service.onBind(bind));
        }
        System.out.println("Starting " + info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric lists binds among the started services; the others get their start command.
        for (Intent started; (started = shadowOf((Application) context).getNextStartedService()) != null; ) {
            if (binds.contains(new Intent.FilterComparison(started))) continue;
            services.get(started.getComponent().getClassName()).onStartCommand(started, 0, 1);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started: " + activity.getClass().getName()
                + (next == null ? "" : ", then " + next.getComponent().getClassName()));
    }
}
