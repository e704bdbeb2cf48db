package com.MelroLio.TonyRobbinsMotivationalApp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread once every tick while started. start() on a running timer
 * restarts the tick instead of adding a second one.
 */
public class BlinkTimer {

    private static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
