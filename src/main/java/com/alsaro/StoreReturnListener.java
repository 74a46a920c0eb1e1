package com.alsaro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Set (as FaxApp.storeReturnListener) before a screen sends the user to the store for FaxCover. When that
 * screen comes back to the front, FaxCover is tried again, without another install prompt.
 * Clearing FaxApp.storeReturnListener, or the screen's end, stops it.
 */
public class StoreReturnListener implements Application.ActivityLifecycleCallbacks {
    private final BaseActivity activity;
    /**
     * True once the screen has been left for the store.
     */
    private boolean left = false;

    public StoreReturnListener(BaseActivity activity) {
        this.activity = activity;
        // Registered at construction; stop unregisters on the screen's first return after leaving,
        // or when it is destroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    private void stop() {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityPaused(Activity other) {
        // Pausing marks the leave; only a resume after it counts as coming back.
        if (other == activity)
            left = true;
    }

    @Override
    public void onActivityResumed(Activity other) {
        // Resumes before any pause are not returns from the store.
        if (other != activity || !left)
            return;
        // Unregisters on the first return, so FaxCover is tried at most once per listener.
        stop();
        // Only the listener still set in FaxApp retries; a cleared or replaced one just
        // unregisters.
        if (FaxApp.storeReturnListener == this) {
            FaxApp.storeReturnListener = null;
            activity.launchFileChooser(false);
        }
    }

    @Override
    public void onActivityDestroyed(Activity other) {
        if (other == activity)
            stop();
    }

    @Override
    public void onActivityCreated(Activity other, Bundle bundle) {}
    @Override
    public void onActivityStarted(Activity other) {}
    @Override
    public void onActivityStopped(Activity other) {}
    @Override
    public void onActivitySaveInstanceState(Activity other, Bundle bundle) {}
}
