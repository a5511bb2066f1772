/*
 * A Runnable that moves a panel to the top-left position that computePosition derives from center
 * ratios. The new position is applied through the window manager only while the panel is added.
 * Any exception is logged and the move dropped.
 */
package com.rallaria.srp.recorder;

import android.graphics.Point;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class MoveToPositionTask implements Runnable {

    /**
     * The ratios are fixed at construction, so a queued task applies the values it was given then.
     */
    public final MovableClickFloatPanel panel;
    public final float xRatio;
    public final float yRatio;

    public MoveToPositionTask(MovableClickFloatPanel panel, float xRatio, float yRatio) {
        this.panel = panel;
        this.xRatio = xRatio;
        this.yRatio = yRatio;
    }

    @Override
    public void run() {
        try {
            if (panel.added) {
                WindowManager.LayoutParams originLayoutParams = panel.getWindowParams();
                Point location = MovableClickFloatPanel.computePosition(panel, xRatio, yRatio);

                originLayoutParams.x = location.x;
                originLayoutParams.y = location.y;
                panel.windowManager.updateViewLayout(panel.contentView, originLayoutParams);
            }
        } catch (Exception e) {
            LogUtil.e("MovableClickFloatPanel",e.getMessage());
        }

    }

}
