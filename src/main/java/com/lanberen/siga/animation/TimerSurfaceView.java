/*
 * Draws a spinning comet on a SurfaceView: a fading tail of dots travelling around a faint ring.
 * The surface callbacks own the drawing thread, which starts when the surface is created and is
 * stopped and joined when the surface is destroyed. That thread calls onDraw on each frame, and
 * onDraw both paints the frame and advances the angle.
 */
package com.lanberen.siga.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class TimerSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private int width;
    private int height;
    private Paint tailPaint;
    /**
     * Start of the comet tail, in degrees; 450 is the same point as 90, which is the bottom of the
     * ring because screen y grows downward.
     */
    private float angle;
    private int perimeterWidth = 26;
    private int pointWidth = 12;
    private TimerAnimationLoop animationLoop;

    public TimerSurfaceView(Context context) {
        super(context);

        getHolder().addCallback(this);

        angle = 450;
        tailPaint = new Paint();
        tailPaint.setColor(Color.WHITE);
        tailPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        tailPaint.setAlpha(255);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // A new drawing thread starts each time a surface is created, and ends with the surface.
        animationLoop = new TimerAnimationLoop(getHolder(), this);
        animationLoop.setRunning(true);
        animationLoop.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing the flag and then joining waits until the last frame has been posted before the
        // surface goes away.
        animationLoop.setRunning(false);
        try {
            animationLoop.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring's size and centre come from the parent view's size, not this view's.
        width = ((View)this.getParent()).getWidth();
        height = ((View)this.getParent()).getHeight();

        // Clears the whole surface to transparent, because a locked canvas is not guaranteed to be
        // blank.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        /**
         * Draw moving circle and comet tail
         */

        float x;
        float y;
        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);

        int numberOfPoints = 100;
        int radius = width / 2 - perimeterWidth;
        x = width / 2 + radius * (float)Math.cos(degreesToRadians(angle));
        y = height / 2 + radius * (float)Math.sin(degreesToRadians(angle));
        if (angle <= 90) {
            angle = 450;
        }
        angle += 0.1;
        // 100 dots placed 0.5 degrees apart span 49.5 degrees; alpha rises as i*2.55, from 0 to
        // 252, so the dot furthest ahead in angle is the brightest.
        for (int i = 0; i < numberOfPoints; i++) {
            tailPaint.setAlpha(0 + (int)(i * 2.55f));
            x = width / 2 + radius * (float)Math.cos(degreesToRadians(angle + 0.5f * i));
            y = height / 2 + radius * (float)Math.sin(degreesToRadians(angle + 0.5f * i));
            canvas.drawCircle(x, y, pointWidth, tailPaint);
        }

        /**
         * Draw perimeter circle
         */

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setAlpha(140);
        circlePaint.setStrokeWidth(perimeterWidth);

        canvas.drawCircle(width / 2, height / 2, width / 2 - perimeterWidth, circlePaint);

    }

    private float degreesToRadians(float degrees) {
        return (float)(degrees * Math.PI / 180f);
    }
}
