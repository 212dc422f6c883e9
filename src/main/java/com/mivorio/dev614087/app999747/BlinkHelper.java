package com.mivorio.dev614087.app999747;

import android.os.Handler;
import android.os.Looper;

// Runs the given step over and over on the main thread while started: the pages use it to blink the time display.
public class BlinkHelper {
    private static final long BLINK_INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blinkStep;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            blinkStep.run();
            // Re-posts itself, so the step keeps running every interval until stop(); the first
            // run comes one interval after start().
            handler.postDelayed(this, BLINK_INTERVAL);
        }
    };

    public BlinkHelper(Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }

    public void start() {
        // Removing first keeps a repeated start() to one pending repeater; otherwise each call
        // would add a chain and the step would run more often.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, BLINK_INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
