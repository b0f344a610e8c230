/*
 * Repeats a given step every 500 ms on the main looper until stop() is called. Each run performs
 * the step and then reposts itself, so stop() only has to remove the pending callback.
 */
package com.mivorio.dev794332.app950522;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the main thread twice a second while started. */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable step) {
        tick = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing first keeps a second start() from queueing a second chain, which would run the
        // step twice as often.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
