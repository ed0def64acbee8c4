/*
 * Runs a background drawing thread for a TimerSurfaceView at about 30 frames per second. Each pass
 * locks the surface canvas, lets the view draw on it, posts it, then sleeps for the rest of the
 * frame. It loops until setRunning(false) is called, so the owner clears the flag and joins to
 * stop it.
 */
package com.lanberen.siga.animation;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class TimerAnimationLoop extends Thread {

    static final long FPS = 30;

    private TimerSurfaceView timerView;
    /**
     * Volatile so that a setRunning call from another thread is seen by the loop.
     */
    private volatile boolean isRunning = false;
    private SurfaceHolder surfaceHolder;

    public TimerAnimationLoop (SurfaceHolder holder, TimerSurfaceView view) {
        this.timerView = view;
        this.surfaceHolder = view.getHolder();
    }

    public void setRunning (boolean run) {
        this.isRunning = run;
    }

    @Override
    public void run() {
        // Integer division: 1000 / 30 gives a 33 ms frame budget.
        long ticksPS = 1000 / FPS;
        long startTime;
        long sleepTime;

        while (isRunning) {
            Canvas c = null;
            startTime = System.currentTimeMillis();
            try {
                // lockCanvas can return null when no surface is ready, so only a canvas that was
                // actually locked is drawn on and posted by the finally block.
                c = surfaceHolder.lockCanvas(null);
                if (c != null) {
                    synchronized (surfaceHolder) {
                        timerView.onDraw(c);
                    }
                }
            } finally {
                if (c != null) {
                    surfaceHolder.unlockCanvasAndPost(c);
                }
            }
            sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
            try {
                if (sleepTime > 0) {
                    sleep(sleepTime);
                } else {
                    sleep(10);
                }
            } catch (Exception ex) {

            }
        }
    }
}
