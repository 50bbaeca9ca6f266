/*
 * Scheduled task that hands a fresh CountdownTick to the activity's UI thread on every run;
 * remainingSeconds starts at three.
 */
package com.ralbetro.creator.actitivy;

public class Countdown implements Runnable {

    public final WaitActivity activity;
    public int remainingSeconds;

    public Countdown(WaitActivity activity) {
        this.activity = activity;
        this.remainingSeconds = 3;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new CountdownTick(this));
    }
}
