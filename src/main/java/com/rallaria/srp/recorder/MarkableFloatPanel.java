/*
 * Adds a remembered screen position to the floating view. onDestroy calls savePosition, which
 * writes the window's x and y to shared preferences. onStart reads them back and snaps a panel
 * that hangs partly past an edge flush to that edge. It then writes the result into the window
 * layout params. Restore and save can each be switched off, and getCenterRatio reports the panel's
 * center as fractions of width and height.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class MarkableFloatPanel extends BaseFloatingView {
    public String tag = "PSR MarkableFloatPanel";

    public SharedPreferences prefs;
    public Context prefsContext;

    /**
     * These flags gate restoring in onStart and writing in savePosition independently.
     */
    public boolean restoreEnabled = true;
    public boolean saveEnabled = true;

    /**
     * Takes the content view's center in window coordinates and divides it by width and height,
     * giving 0 on a zero dimension; e.g. x 500, measured width 80 and width 1080 give 540 / 1080 =
     * 0.5.
     */
    public PointF getCenterRatio() {

        int screenWidth = width;
        int screenHeight = height;

        WindowManager.LayoutParams params = getWindowParams();
        int setX = params.x + contentView.getMeasuredWidth() / 2;
        int setY = params.y + contentView.getMeasuredHeight() / 2;
        Point location = new Point(setX, setY);

        float xRatio = screenWidth != 0 ? (float) location.x / screenWidth : 0;
        float yRatio = screenHeight != 0 ? (float) location.y / screenHeight : 0;
        return new PointF(xRatio, yRatio);
    }


    @Override
    public void onStart() {

        lifecycleCalled = true;

        if(restoreEnabled) {

            int setX = 0;
            int setY = 0;

            WindowManager.LayoutParams params = getWindowParams();

            // (-1, -1) means nothing was saved, so a position is restored when either coordinate
            // was stored.
            Point location = loadSavedPosition();

            if (location.x != -1 || location.y != -1) {

                // state only feeds the log lines and is not reset before the y check, so the
                // second log keeps the x outcome when y is not snapped.
                int state = 0;

                // absX is the saved right edge. With width 1080 and a 100 px view, saved x -30
                // gives 70, inside (0, 100), so x snaps to 0. Saved x 1000 gives 1100, inside
                // (1080, 1180), so x snaps to 980. Anything else keeps the saved x.
                int absX = location.x + contentView.getMeasuredWidth();
                if(absX > 0 && absX < contentView.getMeasuredWidth()){
                    state = 1;
                    setX = 0;
                }else if(absX > width && absX < width + contentView.getMeasuredWidth()){
                    state = 2;
                    setX = width - contentView.getMeasuredWidth();
                }else{
                    setX = location.x;
                }
                params.x = setX;

                LogUtil.i(tag, "onStart setPositionX : " + params.x + ";state:" + state);

                // The same snapping is applied to the top and bottom edges, measured against
                // height.
                int absY = location.y + contentView.getMeasuredHeight();
                if(absY > 0 && absY < contentView.getMeasuredHeight()){
                    state = 1;
                    setY = 0;
                }else if (absY > height && absY < height + contentView.getMeasuredHeight()) {
                    state = 2;
                    setY = height - contentView.getMeasuredHeight();
                }else{
                    setY = location.y;
                }
                params.y = setY;

                LogUtil.i(tag, "onStart setPositionY : " + params.y + ";state:" + state);
            }

            // In toast mode the toast is also placed at the restored top-left corner.
            if (miExToast) {
                toastHelper.toast.setGravity(Gravity.LEFT | Gravity.TOP, params.x, params.y);
            }
        }
    }

    public MarkableFloatPanel(Context context) {
        super(context);
        prefsContext = context;
        prefs = DisplayUtil.getPreferences(prefsContext);
    }

    /**
     * Uses commit, so the write completes before returning; the keys must match those read in
     * loadSavedPosition.
     */
    public void savePosition() {
        if(saveEnabled) {
            WindowManager.LayoutParams params = getWindowParams();
            int x = params.x;
            int y = params.y;
            LogUtil.i(tag, "saveMarkPosition x,y:" + x + ":" + y);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("record_icon_position_x", x);
            editor.putInt("record_icon_position_y", y);
            editor.commit();
        }
    }

    @Override
    public void onDestroy() {
        // Saves after the base teardown, so the stored position is whatever the layout params hold
        // at that point.
        super.onDestroy();
        savePosition();
    }

    public Point loadSavedPosition() {
        return new Point(prefs.getInt("record_icon_position_x", -1), prefs.getInt("record_icon_position_y", -1));
    }
}
