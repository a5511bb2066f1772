/*
 * Takes over a Toast's window through reflection. The constructor creates a Toast, then
 * initReflection pulls out its internal mTN object, that object's window layout params and its
 * show and hide methods. The params are forced to full-screen, in-screen layout, and hideToast
 * later invokes hide reflectively. hideTask wraps hideToast for posting to handler, which is bound
 * to the looper of the thread that constructs the wrapper.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ToastWrapper {
    public Context context;
    public Toast toast;
    public Method showMethod;
    public Method hideMethod;

    public WindowManager.LayoutParams layoutParams;
    public Object tnObject;
    
    public int hideDelaySeconds = 2;
    public boolean visible = false;
    public Handler handler = new Handler();

    public final void initReflection() {
        try {
            Field tnField = toast.getClass().getDeclaredField("mTN");
            tnField.setAccessible(true);
            tnObject = tnField.get(toast);

            Field paramsField = tnObject.getClass().getDeclaredField("mParams");
            paramsField.setAccessible(true);
            layoutParams = (WindowManager.LayoutParams) paramsField.get(tnObject);

            // This assignment replaces any flags the toast had with only FLAG_LAYOUT_IN_SCREEN.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            showMethod = tnObject.getClass().getMethod("show");
            hideMethod = tnObject.getClass().getMethod("hide");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even if a reflection step failed; any fields after the failing step stay null.
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hideToast();
        }
    };

    public void hideToast() {
        // Returns early when not visible, so repeated hides do nothing; a failing invoke is
        // printed and visible is still cleared.
        if (!visible) {
            return;
        }
        try {
            hideMethod.invoke(tnObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        visible = false;
    }

    public ToastWrapper(Context context) {
        this.context = context;
        if (toast == null) {
            toast = new Toast(this.context);
        }

        LayoutInflater inflate = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initReflection();
    }

}
