/*
 * Makes the floating panel draggable while still letting taps through. onTouchEvent records the
 * touch-down point and window origin, and treats a move of 8 px or more on either axis as a drag.
 * A drag moves the window, clamped within width and height, and the release is consumed only if a
 * drag happened. computePosition turns center ratios into a top-left window position for
 * MoveToPositionTask. lockDrag stops the window from following while moves are still tracked as
 * drags.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class MovableClickFloatPanel extends MarkableFloatPanel {

    public IRecorderProtocol recorder;
    public MovableClickFloatPanel(Context context){
        super(context);
        unFocusWindow();
    }

    // start value when touch down
    public float touchDownX;
    public float touchDownY;

    /**
     * This is the window position at touch-down. Each move adds the total finger offset to it
     * instead of nudging the current position, so truncation does not pile up.
     */
    public float startX;
    public float startY;

    // begin as a click, unless a move occur
    public boolean clickPending = true;

    /**
     * Called once per gesture, on the first move past the 8 px threshold.
     */
    public void onDragStart() {
        // hook for subclasses, does nothing by default
    }

    /**
     * With an activity, the ratios are applied in whole dp. A 1080 px wide screen at density 3 is
     * 360 dp, so xRatio 0.5 with a 90 px marker gives (180 - 15) * 3 = 495 px. In range, only
     * negative results are clamped to 0.
     */
    public static Point computePosition(MovableClickFloatPanel panel, float xRatio, float yRatio) {
        int setX = 0;
        int setY = 0;

        Context context = SrCommon.activity;
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // screen width
            int devW = dm.widthPixels;
            float widthDp = devW / dm.density;
            // change to dp unit
            int screenX = (int) widthDp;
            float heightDp = dm.heightPixels / dm.density;
            int screenY = (int) heightDp;
            // size of marker in pixels
            int markerX = panel.contentView.getMeasuredWidth();
            int markerY = panel.contentView.getMeasuredHeight();
            // compute the position of marker
            int x = (int) ((screenX * xRatio - markerX / dm.density / 2.0f) * dm.density);
            int y = (int) ((screenY * yRatio - markerY / dm.density / 2.0f) * dm.density);

            // Ratios below 0 pin to 0. !(xRatio <= 1) is true both above 1 and for NaN, so both
            // pin to the far edge.
            if (xRatio < 0) {
                setX = 0;
            } else if (!(xRatio <= 1)) {
                setX = panel.width - panel.contentView.getMeasuredWidth();
            } else {
                setX = Math.max(0, x);
            }
            if (yRatio < 0) {
                setY = 0;
            } else if (!(yRatio <= 1)) {
                setY = panel.height - panel.contentView.getMeasuredHeight();
            } else {
                setY = Math.max(0, y);
            }
        }else{

            // Without an activity, the panel's own width and height are used in pixels, and the
            // half-marker offset uses integer division; e.g. width 1080, ratio 0.5 and view 81
            // give 540 - 40 = 500. Ratios above 1 pin to width or height itself without
            // subtracting the view size.
            if (xRatio < 0) {
                setX = 0;
            } else if (!(xRatio <= 1)) {
                setX = panel.width;
            } else {
                setX = (int) ((float) panel.width * xRatio - panel.contentView.getMeasuredWidth() / 2);
                if (setX < 0) {
                    setX = 0;
                }
            }
            if (yRatio < 0) {
                setY = 0;
            } else if (!(yRatio <= 1)) {
                setY = panel.height;
            } else {
                setY = (int) ((float) panel.height * yRatio - panel.contentView.getMeasuredHeight() / 2);
                if (setY < 0) {
                    setY = 0;
                }
            }
        }

        return new Point(setX, setY);
    }

    /**
     * Nothing in this class clears dragLocked, so after locking, moves still count as drags but
     * the window no longer follows.
     */
    public void lockDrag() {
        if (dragLocked) return;
        dragLocked = true;
    }

    // true once dragging is locked
    public boolean dragLocked = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // In toast mode touches are left unhandled here.
        if (miExToast) {
            return false;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {

                WindowManager.LayoutParams originLayoutParams = getWindowParams();

                // the return of [GetRawX] is related to absolute screen size
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();

                startX = originLayoutParams.x;
                startY = originLayoutParams.y;

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            // A tap with no drag falls through to the final return false, leaving the event
            // unconsumed.
            case MotionEvent.ACTION_UP: {
                // a finished drag consumes the event
                if (!clickPending) {
                    clickPending = true; // reset
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                float xDiff = event.getRawX() - touchDownX;
                float yDiff = event.getRawY() - touchDownY;

                // ignore small movement
                if (Math.abs(xDiff) >= 8.0f || Math.abs(yDiff) >= 8.0f) {
                    if (clickPending) {
                        onDragStart();
                    }
                    clickPending = false;
                } else {
                    // not moved
                    break;
                }

                // E.g. start x 100 and a 50 px finger move give 150.
                float currentX = startX + xDiff;
                float currentY = startY + yDiff;

                if (!dragLocked) {

                    // reset
                    int moveX = 0;
                    int moveY = 0;

                    // get layout parameters
                    WindowManager.LayoutParams params = getWindowParams();
                    int oldX = params.x;
                    int oldY = params.y;

                    int viewWidth = contentView.getMeasuredWidth();
                    int viewHeight = contentView.getMeasuredHeight();

                    // Clamps into [0, width - viewWidth]: with width 1080 and a 100 px view, 1000
                    // becomes 980 and -20 becomes 0.
                    if (currentX < 0) {
                        moveX = 0;
                    } else if (currentX > (width - viewWidth)) {
                        moveX = width - viewWidth;
                    } else {
                        moveX = (int) currentX;
                    }

                    if (currentY < 0) {
                        moveY = 0;
                    } else if (currentY > height - viewHeight) {
                        moveY = height - viewHeight;
                    }
                    else {
                        moveY = (int) currentY;
                    }
                    params.x = moveX;
                    params.y = moveY;

                    // nothing to update when the position is unchanged
                    if (params.x == oldX && params.y == oldY) {
                        return false;
                    }

                    try {
                        // A failed layout update is logged and the gesture carries on.
                        windowManager.updateViewLayout(contentView, params);
                    } catch (Exception e) {
                        LogUtil.e("MovableClickFloatPanel[updateViewPosition]", e.getMessage(), e);
                    }
                }
                break;
            }
        }
        return false;
    }
}
