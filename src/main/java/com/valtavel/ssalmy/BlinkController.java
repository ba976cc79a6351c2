/*
 * Drives a repeating main-thread callback: start schedules a tick that reposts itself, and stop
 * clears the flag and removes the pending tick.
 */
package com.valtavel.ssalmy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms, from start() until stop(). The first run comes
 * 500 ms after start().
 */
public final class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag also ends the chain when the runnable calls stop itself: the tick still
            // reposts after the call, and the next tick then finds running false.
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * A second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
