/*
 * Runnable that schedules itself on the main looper when constructed, so run executes later on the
 * UI thread; runOnMainThread wraps any Runnable this way.
 */
package com.alsaro.util;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThreadTask implements Runnable {
    public MainThreadTask() {
        new Handler(Looper.getMainLooper()).post(this);
    }

    /**
     * The delay is in milliseconds and is passed to postDelayed.
     */
    public MainThreadTask(final long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(this, delayMillis);
    }

    public static void runOnMainThread(final Runnable task) {
        new MainThreadTask() {
            @Override
            public void run() {
                task.run();
            }
        };
    }
}
