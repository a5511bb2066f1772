/*
 * Builds a MessagePanel for the text and listener and publishes it as MessagePanel.current. It
 * then queues the panel's show and a toggle set to true on the main thread.
 */
package com.rallaria.srp.recorder;

import android.content.Context;

public final class ShowMessagePanelTask implements Runnable {
    public final Context context;
    public final PanelListener listener;
    public final String text;

    public ShowMessagePanelTask(Context context, PanelListener listener, String text) {
        this.context = context;
        this.listener = listener;
        this.text = text;
    }

    @Override
    public void run() {
        MessagePanel panel = new MessagePanel(context, listener, text);
        MessagePanel.current = panel;
        panel.runOnMainThread(panel.showTask);
        // The toggle is posted after the show task, through the static current field.
        FloatPanel current = MessagePanel.current;
        current.runOnMainThread(new PanelToggleTask(current, true));
    }
}
