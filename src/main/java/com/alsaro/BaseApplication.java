/*
 * Application base that stores itself as a static instance in onCreate, applies PRNGFixes, then
 * registers the lifecycle tracker and AppState's network receivers; subclasses supply the
 * AppState.
 */
package com.alsaro;

import android.app.Application;

import com.alsaro.util.PRNGFixes;

public abstract class BaseApplication extends Application {
    private static BaseApplication instance = null;

    /**
     * Returns null until onCreate has run.
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PRNGFixes.apply();

        // register our activity/network listeners
        registerActivityLifecycleCallbacks(AppLifecycleTracker.getInstance());
        AppState.getInstance().registerNetworkReceivers();
    }

    public abstract AppState getAppState();
}
