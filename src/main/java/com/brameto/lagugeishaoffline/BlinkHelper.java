package com.brameto.lagugeishaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start() until reset(). A second
 * start() while blinking does not begin another chain.
 */
final class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkHelper(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void reset() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
