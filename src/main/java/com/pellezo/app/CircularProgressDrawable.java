/*
 * Draws a fixed, non-animated ring segment: a 300° round-capped stroke arc in one color, sized to
 * the drawable's bounds.
 */
package com.pellezo.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

// ================================================================
// CircularProgressDrawable
// 绘制 300° 圆弧的进度 Drawable
// ================================================================
public class CircularProgressDrawable extends Drawable {

    private final Paint paint;
    private final float strokeWidth;

    public CircularProgressDrawable(int color, float strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // Insets by half the stroke width because the stroke is centered on the oval path, which
        // keeps it inside the bounds; e.g. 40 px bounds with a 4 px stroke give a 36 px oval.
        rect.inset(strokeWidth / 2f, strokeWidth / 2f);
        // Starts at 0° (three o'clock) and sweeps 300° clockwise without joining the center,
        // leaving a 60° gap.
        canvas.drawArc(rect, 0, 300, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the arc leaves the rest of the bounds unpainted.
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
