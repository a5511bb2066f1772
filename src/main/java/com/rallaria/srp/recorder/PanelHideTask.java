/*
 * Hides a FloatPanel without removing it, then runs its stop hook. In the toast path the view is
 * set GONE. In the window path an immediate hide sets the view GONE. A non-immediate hide keeps
 * the view visible and only drops focus when the window was focusable, recording that in
 * focusState for showTask to restore. A view that is already GONE skips the stop hook.
 */
package com.rallaria.srp.recorder;

import android.view.View;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class PanelHideTask implements Runnable {
    public final FloatPanel panel;
    public final boolean immediate;


    public PanelHideTask(FloatPanel panel, boolean immediate) {
        this.panel = panel;
        this.immediate = immediate;
    }

    @Override
    public void run() {
        if (panel.miExToast) {
            panel.shown = false;
            if (panel.contentView == null || panel.contentView.getVisibility() == View.GONE) {
                return;
            }

            panel.contentView.setVisibility(View.GONE);
            panel.runOnMainThread(panel.stopTask);
        } else {
            panel.shown = false;
            if (panel.contentView != null && panel.contentView.getVisibility() != View.GONE) {
                if (!immediate) {
                    panel.focusState = panel.isFocusable();
                    if (panel.focusState == 1) {
                        panel.unFocusWindow();
                        panel.refreshWindowAttributes();
                    }
                } else {
                    panel.contentView.setVisibility(View.GONE);
                }
                panel.runOnMainThread(panel.stopTask);
            }
            LogUtil.i("PSR FloatPanel", "hideInner:" + immediate);
        }
    }
}
