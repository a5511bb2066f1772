/*
 * Floating panel whose window lets touches outside its bounds pass to the windows behind it. It
 * sizes its content to the panel's width and height fields: measureContent measures the content
 * view against those bounds and then sets the window to wrap the measured content.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class FloatingView extends FloatPanel {
    public FloatingView(Context context) {
        super(context);

        // When the panel has no window params, the flag is not set.
        WindowManager.LayoutParams wp = getWindowParams();
        if (wp != null) {
            // 不拦截外部点击事件
            wp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
    }

    /**
     * Measures the first child within contentWidth x contentHeight. A child with MATCH_PARENT
     * gets EXACTLY; otherwise, or with no child, AT_MOST.
     */
    public void measureContent() {
        int w = this.width;
        int h = this.height;
        ViewGroup parent = this.contentView;

        int childCount = parent.getChildCount();
        // Only the first child's layout params decide the measure modes.
        View v = childCount <= 0 ? null : parent.getChildAt(0);
        ViewGroup.LayoutParams lp = v != null ? v.getLayoutParams() : null;
        int widthMode = View.MeasureSpec.AT_MOST;
        int heightMode = View.MeasureSpec.AT_MOST;
        if (lp != null) {
            widthMode = (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
            heightMode = (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        }
        // With width 600, a MATCH_PARENT child gets EXACTLY 600 and any other child gets AT_MOST
        // 600, so it may measure smaller.
        w = View.MeasureSpec.makeMeasureSpec(w, widthMode);
        h = View.MeasureSpec.makeMeasureSpec(h, heightMode);
        this.contentView.measure(w, h);

        WindowManager.LayoutParams wp = getWindowParams();
        // The window wraps its content, whatever the child measured.
        wp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
