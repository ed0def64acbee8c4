/*
 * Draws a comet circling a faint ring on a plain View, redrawn by an outside thread that keeps
 * invalidating it. Each onDraw paints the tail, then grows it by one dot up to 100 and moves it
 * 0.2 degrees on. drawFirstFrame resets the tail to no dots, so it grows again from nothing.
 */
package com.lanberen.siga.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

public class TimerView extends View {

    private int width;
    private int height;
    private int radius;
    private Paint tailPaint;
    private Paint circlePaint;
    /**
     * In degrees; 540 is the same point as 180, the left edge of the ring.
     */
    private float angle = 540;
    private int perimeterWidth = 26;
    private int pointWidth;
    private int tickCount;
    private int tailResolution;
    private float tailAlpha;
    private float tailLength;
    private float x;
    private float y;

    public TimerView(Context context) {
        super(context);

        // Ring thickness of 8 dp, converted to pixels for the current screen density.
        perimeterWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
        pointWidth = 16;
        pointWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
        tailResolution = 100;
        tailLength = 0.8f;
        tailAlpha = 1;

        tailPaint = new Paint();
        tailPaint.setColor(Color.WHITE);
        tailPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        tailPaint.setAlpha(255);

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setAlpha(120);
        circlePaint.setStrokeWidth(perimeterWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        width = canvas.getWidth();
        height = canvas.getHeight();
        radius = width / 2 - perimeterWidth;

        /**
         * Draw moving circle and comet tail
         */

        for (int i = 0; i < tickCount; i++) {
            // The alpha step grows with i, so dot i gets an alpha of 1 + 0.051*i(i+1)/2; with 100
            // dots, dot 99 reaches 253, so dots further ahead in angle are brighter.
            tailAlpha += 0.051f * i;
            tailPaint.setAlpha((int)tailAlpha);
            x = width / 2 + radius * (float)Math.cos(degreesToRadians(angle + tailLength * i));
            y = height / 2 + radius * (float)Math.sin(degreesToRadians(angle + tailLength * i));
            canvas.drawCircle(x, y, pointWidth, tailPaint);
        }
        // Reset so that the next frame's tail starts from nearly transparent again.
        tailAlpha = 1;
        if (tickCount < tailResolution) tickCount += 1;
        if (angle <= 180) {
            angle = 540;
        }
        angle += 0.2;

        /**
         * Draw perimeter circle
         */

        canvas.drawCircle(width / 2, height / 2, width / 2 - perimeterWidth, circlePaint);

    }

    public void drawFirstFrame () {
        tickCount = 0;
        invalidate();
    }

    private float degreesToRadians(float degrees) {
        return (float)(degrees * Math.PI / 180f);
    }
}
