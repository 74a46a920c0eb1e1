/*
 * Tracks named pending actions, shows the newest name in a text view on whichever screen is
 * attached, and calls a completion callback once the list drains to empty. addAction and
 * removeAction guard the list with its own lock and route the view update and the callback through
 * MainThreadTask instances. A screen attaches with setOutputScreen and detaches with
 * clearOutputScreen, and only a weak reference to it is held. The screen, view id and callback are
 * changed only inside MainThreadTask run methods.
 */
package com.alsaro.util;

import android.view.View;

import com.alsaro.AppLogger;
import com.alsaro.BaseActivity;
import com.alsaro.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProgressTracker {
    /**
     * Weak so a finished screen can still be collected; a cleared reference just suppresses
     * updates.
     */
    private WeakReference<BaseActivity> outputScreen = new WeakReference<BaseActivity>(null);
    private int outputViewId;
    private CompletionCallback completionCallback = null;
    /**
     * Names in the order they were added; duplicates are allowed, and remove drops only the first
     * match. Guarded by synchronizing on the list itself.
     */
    private final ArrayList<String> actions = new ArrayList<>();
    private boolean loggingEnabled = false;
    /**
     * Lets the first failure to find the progress view be logged and silences later ones.
     */
    private boolean reportFailures = true;

    public void removeAction(String name) {
        final boolean allDone;
        synchronized (actions) {
            actions.remove(name);
            if (loggingEnabled) {
                AppLogger.logDebug(this, "removed action " + name + " (" + actions.size()+ " total)");
            }
            // Decided inside the lock, so the emptiness seen is the one this removal left;
            // removing an unknown name from an empty list also counts as done.
            allDone = (actions.size() == 0);
        }
        updateProgressView();
        if (allDone) {
            if (loggingEnabled) {
                AppLogger.logDebug(this, "current actions are done");
            }
            new MainThreadTask() {
                @Override
                public void run() {
                    if (completionCallback != null) {
                        if (loggingEnabled) {
                            AppLogger.logDebug(this, "notifying that it is time for nextActivity");
                        }
                        completionCallback.onComplete();
                    } else if (loggingEnabled) {
                        AppLogger.logDebug(this, "missing callback for notification of nextActivity");
                    }
                }
            };
        }
    }

    /**
     * The screen is attached inside a MainThreadTask, while the returned flag reads under the lock
     * whether actions are pending right now.
     */
    public boolean setOutputScreen(BaseActivity screen, int progressTextId, CompletionCallback callback) {
        new MainThreadTask() {
            @Override
            public void run() {
                if (loggingEnabled) {
                    AppLogger.logDebug(this, "set output screen to " + screen.getClass().getName());
                }
                outputScreen = new WeakReference<BaseActivity>(screen);
                outputViewId = progressTextId;
                completionCallback = callback;
                updateProgressView();
            }
        };
        synchronized (actions) {
            return actions.size() > 0;
        }


    }

    public void clearOutputScreen(BaseActivity screen) {
        new MainThreadTask() {


            @Override
            public void run() {
                // Detaches only when the given screen is the attached one, so a screen being torn
                // down cannot clear a newer screen's registration.
                if (outputScreen.get() == screen) {
                    if (loggingEnabled) {
                        AppLogger.logDebug(this, "unset output screen from " + screen.getClass().getName());
                    }
                    outputScreen.clear();
                    outputViewId = 0;
                    completionCallback = null;
                }
            }
        };
    }

    public void addAction(String name) {
        synchronized (actions) {
            actions.add(name);
            if (loggingEnabled) {
                AppLogger.logDebug(this, "added action " + name + " (" + actions.size()+ " total)");
            }
        }
        updateProgressView();
    }

    private void updateProgressView() {
        new MainThreadTask() {
            @Override
            public void run() {
                // With no actions the label is set to the empty string, clearing the last name
                // shown.
                String latest = "";
                synchronized (actions) {
                    if (actions.size() > 0) {
                        latest = actions.get(actions.size() - 1);
                    }
                }
                BaseActivity screen = outputScreen.get();
                // A view id of 0 means no label is attached, matching what clearOutputScreen
                // stores.
                if (screen != null && outputViewId != 0) {
                    try {
                        View label = screen.findViewById(outputViewId);
                        ViewHelper.setProgressText(label, latest);
                    } catch (Exception ex) {
                        if (reportFailures) {
                            AppLogger.logError(screen, "Failed to find progress view id " + outputViewId);
                        }
                        reportFailures = false;
                    }
                }
            }
        };
    }


    public interface CompletionCallback {
        void onComplete();
    }
}
