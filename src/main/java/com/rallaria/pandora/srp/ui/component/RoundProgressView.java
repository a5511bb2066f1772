/*
 * A spinner: each draw places a white 90-degree arc at an angle taken from the uptime clock. While
 * the view is shown, it then asks for the next draw about 16 ms later. This animates the view with
 * no animator or stored state.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round "encoding" indicator: a quarter ring that turns while the view is shown.
 */
public class RoundProgressView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // one turn per second
        float start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000f;
        // For example, at uptime 1250 ms the arc starts at 250 * 360 / 1000 = 90 degrees, which is
        // three o'clock.
        canvas.drawArc(bounds, start, 90, false, paint);
        // Once the view is hidden the loop stops, and it starts again only when something else
        // invalidates the view.
        if (isShown()) {
            postInvalidateDelayed(16);
        }
    }
}
