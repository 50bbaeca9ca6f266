/*
 * Performs one countdown step on the UI thread: it reveals the wait view and shows
 * remainingSeconds, and at zero it stops the scheduler and posts the activity's skip action one
 * second later.
 */
package com.ralbetro.creator.actitivy;

import android.os.Handler;
import android.view.View;

public class CountdownTick implements Runnable {

    public final Countdown countdown;

    public CountdownTick(Countdown countdown) {
        this.countdown = countdown;
    }

    @Override
    public void run() {
        if (countdown.activity.waitView.getVisibility() == View.GONE) {
            countdown.activity.waitView.setVisibility(View.VISIBLE);
        }
        countdown.activity.waitText.setText(String.valueOf(countdown.remainingSeconds));

        if (countdown.remainingSeconds == 0) {
            // 倒计时结束后，关闭ScheduledExecutorService
            countdown.activity.scheduler.shutdownNow();
            // 一秒后跳转
            new Handler().postDelayed(countdown.activity.skipRunnable, 1000);
        }
        // Decrementing after the display makes the shown sequence 3, 2, 1, 0.
        countdown.remainingSeconds--;
    }
}
