package com.mivorio.dev731714.app798638;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(). Starting it again
 * while it runs changes nothing.
 */
public class BlinkController {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, PERIOD_MILLIS);
                }
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
