package com.rallaria.srp.recorder;

/**
 * Gives a shown panel the key focus (true) or takes it away (false).
 */
public class PanelToggleTask implements Runnable {
    public final FloatPanel panel;
    public final boolean focus;

    public PanelToggleTask(FloatPanel panel, boolean focus) {
        this.panel = panel;
        this.focus = focus;
    }

    @Override
    public void run() {
        if (focus) {
            panel.focusWindow();
        } else {
            panel.unFocusWindow();
        }
        panel.refreshWindowAttributes();
    }
}
