/*
 * showTask posts this to restore focus on a panel shown again: it clears FLAG_NOT_FOCUSABLE,
 * applies the params, then resets focusState to -1.
 */
package com.rallaria.srp.recorder;

public class FloatPanelRefresher implements Runnable {
    public final FloatPanel panel;


    public FloatPanelRefresher(FloatPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.focusWindow();
        panel.refreshWindowAttributes();
        panel.focusState = -1;
    }
}
