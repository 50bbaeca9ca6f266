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
        // The wait view appears on the first tick, so it stays hidden until the countdown starts.
        if (WaitActivity.getWaitView(countdown.activity).getVisibility() == View.GONE) {
            WaitActivity.getWaitView(countdown.activity).setVisibility(View.VISIBLE);
        }
        WaitActivity.getWaitText(countdown.activity).setText(String.valueOf(countdown.remainingSeconds));

        if (countdown.remainingSeconds == 0) {
            // 倒计时结束后，关闭ScheduledExecutorService
            WaitActivity.getScheduler(countdown.activity).shutdownNow();
            // 一秒后跳转
            new Handler().postDelayed(WaitActivity.getSkipRunnable(countdown.activity), 1000);
        }
        countdown.remainingSeconds--;
    }
}
