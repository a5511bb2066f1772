/*
 * Builds a white-on-dark TextView holding the message as the panel's only content and centers the
 * window. A tap posts hideTask to the main thread, and onDestroy clears the static current slot
 * and tells the listener.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Floating panel showing one text message in the middle of the screen. A tap or Back closes it,
 * and the listener is told.
 */
public class MessagePanel extends FloatingView implements View.OnClickListener {
    public static MessagePanel current;

    public final PanelListener listener;
    public final String text;

    public MessagePanel(Context context, PanelListener listener, String text) {
        super(context);
        this.listener = listener;
        this.text = text;
        getWindowParams().gravity = Gravity.CENTER;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        message.setBackgroundColor(0xCC000000);
        // 16 dp in pixels: at density 2.0 this is 32 px.
        int padding = (int) (16 * displayMetrics.density);
        message.setPadding(padding, padding, padding, padding);
        message.setOnClickListener(this);
        // Clearing first keeps a repeated onCreate from stacking two messages.
        contentView.removeAllViews();
        contentView.addView(message);
        measureContent();
    }

    @Override
    public void onClick(View v) {
        runOnMainThread(hideTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only while this panel still holds it, so a newer panel stored there stays.
        if (current == this) {
            current = null;
        }
        if (listener != null) {
            listener.onPanelClosed();
        }
    }
}
