/*
 * Works out whether the app is in the foreground by counting activity resume and pause callbacks,
 * and logs visibility from separate start and stop counts. When the resume count moves ahead of
 * the pause count, or falls back to it, updateForeground flips the shared static flag and calls
 * every registered ForegroundListener.
 */
package com.alsaro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;

/**
 * Track application state so we know whether our application is in the foreground and visible.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	/**
	 * Static and shared by all callers; a HashSet holds each listener once and calls them in no
	 * fixed order.
	 */
	private static HashSet<ForegroundListener> listeners = new HashSet<ForegroundListener>();

	/**
	 * Starts false, so the first resume reports entering the foreground.
	 */
	private static boolean inForeground = false;
	private static AppLifecycleTracker instance = null;

	/**
	 * These counters are never reset; only the difference between each pair matters.
	 */
	private int resumeCount;
	private int pauseCount;
	private int startCount;
	private int stopCount;

	private AppLifecycleTracker() {}

	public static AppLifecycleTracker getInstance() {
		if (instance == null)
			instance = new AppLifecycleTracker();

		return instance;
	}

	private void updateForeground() {
		// Android pauses activity A before resuming activity B. With counts going from 1:1 to 2:1,
		// a switch between activities reports background and then foreground again.
		boolean newForeground = resumeCount > pauseCount;
		// Listeners hear only real changes, not every pause or resume.
		if (newForeground != inForeground) {
			inForeground = newForeground;

			if (newForeground)
				this.notifyForeground();
			else
				this.notifyBackground();
		}
	}

	/** Notify our listeners */
	public void notifyBackground() {
		for (ForegroundListener listener : listeners)
			listener.onEnterBackground();
	}

	/** Notify our listeners */
	public void notifyForeground() {
		for (ForegroundListener listener : listeners)
			listener.onEnterForeground();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		pauseCount++;
		updateForeground();
		AppLogger.logDebug(this, "application is in foreground: " + (resumeCount > pauseCount));
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumeCount++;
		updateForeground();
		AppLogger.logDebug(this, "application is in foreground: " + (resumeCount > pauseCount));
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Start and stop counts are only logged; they never change inForeground.
		startCount++;
		AppLogger.logDebug(this, "application is visible: " + (startCount > stopCount));
	}

	@Override
	public void onActivityStopped(Activity activity) {
		stopCount++;
		AppLogger.logDebug(this, "application is visible: " + (startCount > stopCount));
	}

	/**
	 * No-ops kept because the callback interface requires them.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
	@Override
	public void onActivityDestroyed(Activity activity) {}

	public interface ForegroundListener {
		void onEnterForeground();
		void onEnterBackground();
	}
}
