/*
 * Passes a callback to a freshly started activity through an int id. registerLifeCycle stores the
 * callback in a static map under a new id and puts the id in the intent. onCreate looks the
 * callback up and hands it the activity, or finishes if none is found. onActivityResult forwards
 * results and finishes when the callback returns true, and onDestroy drops the entry only when the
 * activity is really finishing.
 */
package com.tencent.imsdk.android.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A transparent activity that SDK code runs in: registerLifeCycle starts it and it hands its
 * creation and activity results to the registered callback.
 */
public class IMSDKProxyActivity extends Activity {
    private static final String EXTRA_CALLBACK_ID = "imsdk_proxy_callback_id";
    /**
     * The map and the counter are both guarded by locking sCallbacks. Ids start at 1, so the
     * getIntExtra default of 0 never matches an entry.
     */
    private static final Map<Integer, LifeCycleCallback> sCallbacks = new HashMap<>();
    private static int sNextId;

    private LifeCycleCallback mCallback;

    public static void registerLifeCycle(Activity activity, LifeCycleCallback callback) {
        int id;
        synchronized (sCallbacks) {
            id = ++sNextId;
            sCallbacks.put(id, callback);
        }
        activity.startActivity(new Intent(activity, IMSDKProxyActivity.class).putExtra(EXTRA_CALLBACK_ID, id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (sCallbacks) {
            // An unknown id, as when the process restarted and the static map is empty, finds no
            // callback.
            mCallback = sCallbacks.get(getIntent().getIntExtra(EXTRA_CALLBACK_ID, 0));
        }
        if (mCallback == null) {
            finish();
            return;
        }
        mCallback.onActivityCreate(savedInstanceState, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallback != null && mCallback.onActivityResult(requestCode, resultCode, data)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A destroy without finishing, such as a configuration change, keeps the entry so the
        // recreated activity, with the same intent, finds the callback again.
        if (isFinishing()) {
            synchronized (sCallbacks) {
                sCallbacks.remove(getIntent().getIntExtra(EXTRA_CALLBACK_ID, 0));
            }
        }
        super.onDestroy();
    }

    public abstract static class LifeCycleCallback {
        protected abstract void onActivityCreate(Bundle savedInstanceState, Activity proxyActivity);

        /** Returns true when the proxy is done and may finish. */
        protected abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
