package com.mivorio.dev137436.app459684;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis while blinking is set. The owner starts a blink by posting
 * blinkRunnable and setting blinking, and stops it by removing the callbacks and clearing the flag.
 */
public class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable blinkRunnable;
    boolean blinking;
    long intervalMillis = 500L;

    public BlinkController(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposts itself until the owner clears blinking.
                if (blinking) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
