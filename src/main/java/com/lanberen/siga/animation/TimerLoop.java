/*
 * Background thread that asks a TimerView to redraw about 30 times a second until
 * setRunning(false) ends the loop; it uses postInvalidate because it runs off the UI thread.
 */
package com.lanberen.siga.animation;

public class TimerLoop extends Thread {

    static final long FPS = 30;

    private TimerView timerView;
    private volatile boolean isRunning = false;

    public TimerLoop (TimerView view) {
        this.timerView = view;
    }

    public void setRunning (boolean run) {
        this.isRunning = run;
    }

    @Override
    public void run() {
        long ticksPS = 1000 / FPS;
        long startTime;
        long sleepTime;

        while (isRunning) {
            startTime = System.currentTimeMillis();
            try {
                timerView.postInvalidate();
            } catch (Exception ex) {

            }
            sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
            // Sleeps for the rest of the 33 ms frame, or 10 ms after an overrun; interrupts are
            // swallowed, so only the flag stops the loop.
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
