package com.rallaria.srp.recorder;

import android.content.Context;

/**
 * Opens the runtime permission dialog for one permission; the answer comes back through
 * ScreenRecordAssistant.onRequestPermissionsResult to RuntimePermissionDialog.current.
 */
public class PermissionRequestTask implements Runnable {
    public final Context context;
    public final ResultCallback callback;
    public final String permission;

    public PermissionRequestTask(Context context, ResultCallback callback, String permission) {
        this.context = context;
        this.callback = callback;
        this.permission = permission;
    }

    @Override
    public void run() {
        RuntimePermissionDialog dialog = new RuntimePermissionDialog(context, callback, permission);
        RuntimePermissionDialog.current = dialog;
        dialog.runOnMainThread(dialog.showTask);
    }
}
