/*
 * Hosts a floating panel's view and routes input to it. Key events go through the panel's key
 * handling. Touches go to the panel after a check for presses outside the first child. A press
 * outside marks the whole gesture as consumed and hides a stopped panel. Every use of the listener
 * casts it to FloatPanel, so it must be one. Configuration changes make the panel recompute the
 * screen size.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FloatViewContainer extends FrameLayout {
    public ContainerListener listener;
    public boolean touchedOutside = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Dispatching with the content view's dispatcher state tracks long presses against the
        // panel's content; a null state is accepted when there is no content view.
        ContainerListener l = listener;
        if (l != null) {
            FloatPanel p = (FloatPanel) (l);
            if (event.dispatch(p,
                    (p.contentView != null ? p.contentView.getKeyDispatcherState() : null), p
            )) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (listener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Coordinates are relative to this container, so the left and top tests use
                    // its origin, while the right and bottom tests use the child's far edges plus
                    // the margin.
                    int x = (int) event.getX(), y = (int) event.getY();
                    View child = null;
                    if (getChildCount() > 0) {
                        child = getChildAt(0);
                    }
                    // a touch outside the first child (with a 5px margin) is consumed
                    if (child != null && (
                            x < -5 || y < -5
                                    || x > child.getX() + child.getWidth() + 5
                                    || y > child.getY() + child.getHeight() + 5)) {
                        // The flag outlives this event, so the later MOVE, UP or CANCEL of the
                        // same gesture are swallowed too.
                        touchedOutside = true;
                        FloatPanel panel = (FloatPanel) listener;
                        if (panel.stopped)
                            panel.runOnMainThread(panel.hideTask);
                        Log.i("FloatViewContainer", "ACTION_DOWN=====");
                        return true;
                    } else {
                        touchedOutside = false;
                    }
                    // A press that lands inside refreshes the panel's screen size before the panel
                    // sees the event.
                    if (listener != null) {
                        ((FloatPanel) listener).updateScreenSize(null);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchedOutside) {
                        Log.i("FloatViewContainer", "ACTION_MOVE=====");
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (touchedOutside) {
                        Log.i("FloatViewContainer", "ACTION_UP=====");
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        // Events not consumed above reach the panel first, and only then the normal child
        // dispatch.
        if (listener != null) {
            if (((FloatPanel) (listener)).onTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (listener != null) {
            ((FloatPanel) listener).updateScreenSize(newConfig);
        }
        // postInvalidate schedules a redraw so the view repaints against the new size.
        this.postInvalidate();
    }

    public FloatViewContainer(Context context) {
        super(context);
    }

    @Override
    public Resources getResources() {
        Resources r = super.getResources();
        // Every call applies a default Configuration, for example a font scale of 1, to the
        // returned Resources, so lookups through this view do not follow the device's font scale.
        Configuration config = new Configuration();
        config.setToDefaults();
        if (r != null) {
            r.updateConfiguration(config, r.getDisplayMetrics());
        }
        if (r != null)
            return r;
        else
            return super.getResources();
    }

    public interface ContainerListener {
    }
}
