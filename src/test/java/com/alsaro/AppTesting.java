package com.alsaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for the app's background work (network threads posting back to the main looper). */
public final class AppTesting {

    /** Runs the main looper until the condition holds; false after fifteen seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline. Idling moves the looper's clock, not real time, so only real time
        // can bound the wait.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Runs what the background threads have posted, including delayed posts due within the
            // next 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            // The short real sleep lets the network threads make progress before the next check.
            Thread.sleep(30);
        }
        return false;
    }

    /** The options menu as the action bar builds it; its items run their actions when performed. */
    public static MenuBuilder menu(Activity a) {
        MenuBuilder menu = new MenuBuilder(a);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
            @Override public void onMenuModeChange(MenuBuilder m) { }
        });
        // Create, then prepare, as the action bar does, so items changed while preparing are in
        // place.
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }
}
