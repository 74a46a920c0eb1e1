/*
 * Base for one-off jobs: constructing a subclass at once starts a new thread that calls its run
 * method, so construction is the start. runAsync wraps a plain Runnable this way. cancel
 * interrupts the worker, which stops run only if that code checks for interruption.
 */
package com.alsaro.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

public abstract class BackgroundTask implements Runnable {

    private Thread worker = null;
    @SuppressWarnings("unused")
    private WeakReference<Activity> sourceActivity = null;

    public BackgroundTask() {
        sourceActivity = new WeakReference<>(null);
        startThread();
    }

    /**
     * The anonymous subclass is never stored; creating it is enough to start the task.
     */
    public static void runAsync(final Runnable task) {
        new BackgroundTask() {
            @Override
            public void run() {
                task.run();
            }
        };
    }

    private void startThread() {
        this.worker = new Thread() {
            @Override
            public void run() {
                BackgroundTask.this.run();
                synchronized (this) {
                    this.notifyAll();
                }
            }
        };
        this.worker.start();
    }

    public void cancel() {
        synchronized (this) {
            if (this.worker != null) {
                worker.interrupt();
            }
        }
    }


    public BackgroundTask(Activity sourceActivity) {
        this.sourceActivity = new WeakReference<>(sourceActivity);
        startThread();
    }

}
