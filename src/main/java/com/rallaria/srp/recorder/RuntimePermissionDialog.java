/*
 * A floating panel that asks for one runtime permission through SrCommon.activity and reports
 * grants to a ResultCallback. On create it answers at once and hides itself when the permission is
 * already held. Otherwise it sets an empty transparent LinearLayout as the content. On start it
 * calls requestPermissions with a new code from the shared static counter. close hides the panel
 * and clears the static current reference when it points here.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class RuntimePermissionDialog extends FloatPanel {
    public Context permissionContext;
    public ResultCallback callback;
    public String permission;
    /**
     * One counter shared by all instances. It is incremented before each request, so the first
     * request uses code 2.
     */
    public static int permissionRequestCode = 1;
    public static RuntimePermissionDialog current;


    public RuntimePermissionDialog(Context context, ResultCallback callback, String permission) {
        super(context);
        this.permissionContext = context;
        this.callback = callback;
        this.permission = permission;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On the window path hideTask marks the panel removed, so the showTask that called
        // onCreate never adds the view.
        boolean granted = DisplayUtil.hasPermission(permissionContext, permission);
        if (granted) {
            if (callback != null) {
                callback.onResult(permission, true);
            }
            this.runOnMainThread(this.hideTask);
            return;
        }


        View content = new LinearLayout(this.permissionContext);
        ViewGroup container = this.contentView;
        // A new LinearLayout has no layout params yet, so full-size FrameLayout params are used in
        // its place.
        ViewGroup.LayoutParams params = content.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        container.removeAllViews();
        container.addView(content, params);
        container.setBackgroundResource(android.R.color.transparent);
    }


    @Override
    public void onStart() {
        super.onStart();

        String permissions[] = null;

        // Below Android M there is nothing to request, so success is reported at once. Only the
        // granted case reaches the callback here, unless onCreate already answered and hid it.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !DisplayUtil.hasPermission(permissionContext, permission)) {
            permissions = new String[] {permission};

            // Each request gets a new code: 2, then 3, and so on.
            permissionRequestCode++;
            SrCommon.activity.requestPermissions(permissions, permissionRequestCode);
        }

        if (permissions == null && !removed) {
            if (callback != null) {
                callback.onResult(permission, true);
            }
            this.runOnMainThread(this.hideTask);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        LogUtil.i("PSR RuntimePermissionDialog", "onStop");
    }

    /**
     * Closes the dialog once the answer is in.
     */
    public void close(Context context) {
        this.runOnMainThread(this.hideTask);
        // current is cleared only when it refers to this instance, so a newer dialog stored there
        // is kept.
        if (current == this) {
            current = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i("PSR RuntimePermissionDialog", "onDestroy");
    }
}
