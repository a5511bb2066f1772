/*
 * Draws a red ring outline whose arc sweeps progress degrees. setProgress stores the value and
 * invalidates the view, so the next onDraw shows it.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top: progress is the arc in degrees, 0 to 359.
 */
public class ProgressWheel extends View {
    public int progress;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp, turned into pixels by the screen density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.RED);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half its width keeps the whole line
        // inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A start angle of -90 is twelve o'clock, and a positive sweep runs clockwise. For
        // example, 90 fills to three o'clock and 180 to six.
        canvas.drawArc(bounds, -90, progress, false, paint);
    }
}
