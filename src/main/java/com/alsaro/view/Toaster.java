/*
 * Shows toasts and alert dialogs by handing the work to MainThreadTask.runOnMainThread. Every
 * dialog entry point ends in showButtons or the list variant of showChoiceDialog. Each wraps its
 * builder setup in a BuilderFactory, and showOnMainThread runs that factory only once the activity
 * is known to be live. Button presses and cancels reach the caller's Callback through report.
 * lastToast is the only shared state: show replaces it and hide cancels whatever it holds.
 */
package com.alsaro.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.BaseApplication;
import com.alsaro.util.AppUtil;
import com.alsaro.util.MainThreadTask;

/**
 * Toasts and simple alert dialogs, shown on the main thread. Dialog callbacks get the index of the
 * button in the order the labels are passed (0, 1, 2), the index of the chosen item for a list, or
 * -1 when the dialog is cancelled.
 */
public class Toaster {

    public interface Callback {
        void onChoice(int which);
    }

    /**
     * Holds only the most recent toast, so hide cancels that one and not an earlier toast still on
     * screen.
     */
    private static Toast lastToast;

    public static void show(String text) {
        show(text, false);
    }

    public static void showLong(String text) {
        show(text, true);
    }

    public static void show(final String text, final boolean longDuration) {
        // Text that AppUtil.isBlank rejects shows nothing, and no task is posted for it.
        if (AppUtil.isBlank(text))
            return;

        MainThreadTask.runOnMainThread(() -> {
            try {
                // The application context is used, so a toast does not depend on any activity
                // being alive; a failure is logged and never thrown to the caller.
                lastToast = Toast.makeText(BaseApplication.getInstance(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                lastToast.show();
            } catch (Exception e) {
                android.util.Log.w("Toaster", "Failed to show toast: " + text, e);
            }
        });
    }

    public static void hide() {
        MainThreadTask.runOnMainThread(() -> {
            // Null until the first toast is made, so hide before any show does nothing.
            if (lastToast != null)
                lastToast.cancel();
        });
    }

    public static void showMessage(Activity activity, String title, String button, String message) {
        showMessageDialog(activity, title, button, message, true, null);
    }

    public static void showMessage(Activity activity, String title, String button, String message, boolean cancelable) {
        showMessageDialog(activity, title, button, message, cancelable, null);
    }

    public static void showNotice(Activity activity, String title, String button, String message, Callback callback) {
        showMessageDialog(activity, title, button, message, true, callback);
    }

    public static void showDialog(Activity activity, String title, String button, String message, Callback callback) {
        showMessageDialog(activity, title, button, message, true, callback);
    }

    public static void showMessageDialog(Activity activity, String title, String button, String message, boolean cancelable, Callback callback) {
        // Only the positive slot is filled and it reports 0; the null negative and neutral labels
        // leave those buttons out.
        showButtons(activity, title, message, cancelable, callback, button, 0, null, -1, null, -1);
    }

    /** Buttons: yes is 0, no is 1. */
    public static void ask(Activity activity, String title, String message, String yes, String no, Callback callback) {
        showButtons(activity, title, message, true, callback, yes, 0, no, 1, null, -1);
    }

    /** Buttons: first is 0, second is 1. */
    public static void showTwoChoiceDialog(Activity activity, String title, String message, String negative, String positive, Callback callback) {
        // The positive label reports 1 and the negative reports 0, matching the parameter order
        // (negative first, positive second).
        showButtons(activity, title, message, true, callback, positive, 1, negative, 0, null, -1);
    }

    /** Buttons: first is 0, second is 1, third is 2. */
    public static void showChoiceDialog(Activity activity, String title, String message, String positive, String negative, String neutral, Callback callback) {
        showButtons(activity, title, message, true, callback, positive, 0, negative, 1, neutral, 2);
    }

    /** Buttons: first is 0, second is 1, third is 2. */
    public static void showThreeChoiceDialog(Activity activity, String title, String message, String positive, String neutral, String negative, Callback callback) {
        // Here the neutral label sits in the middle slot and reports 1, and negative reports 2. In
        // the other three-button showChoiceDialog, negative reports 1 and neutral reports 2.
        showButtons(activity, title, message, true, callback, positive, 0, negative, 2, neutral, 1);
    }

    /** A single-choice list; the button reports the chosen item. */
    public static void showChoiceDialog(final Activity activity, final String title, final String button, final String[] items, final int checked, final Callback callback) {
        // A one-element array lets the item listener update the choice from inside a lambda. It
        // starts at checked, so pressing the button without tapping an item reports checked as
        // passed, for example 2 when checked is 2.
        final int[] selected = { checked };
        showOnMainThread(activity, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppState.getInstance().getDialogTheme());
            builder.setTitle(title);
            // Tapping an item only records it; the dialog stays open until the button or a cancel.
            builder.setSingleChoiceItems(items, checked, (dialog, which) -> selected[0] = which);
            builder.setPositiveButton(button, (dialog, which) -> report(callback, selected[0]));
            // setCancelable is not called here, so the builder's default applies and a cancel
            // reports -1.
            builder.setOnCancelListener(dialog -> report(callback, -1));
            return builder;
        });
    }

    private static void showButtons(final Activity activity, final String title, final String message, final boolean cancelable, final Callback callback,
                                    final String positive, final int positiveIndex, final String negative, final int negativeIndex,
                                    final String neutral, final int neutralIndex) {
        showOnMainThread(activity, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppState.getInstance().getDialogTheme());
            builder.setTitle(title);
            builder.setMessage(message);
            // With false, the back key cannot cancel the dialog, so the -1 cancel report never
            // comes and a button is the only way out.
            builder.setCancelable(cancelable);
            // A null label skips its button, which is how one- and two-button dialogs are made
            // from this three-slot method.
            if (positive != null)
                builder.setPositiveButton(positive, (dialog, which) -> report(callback, positiveIndex));
            if (negative != null)
                builder.setNegativeButton(negative, (dialog, which) -> report(callback, negativeIndex));
            if (neutral != null)
                builder.setNeutralButton(neutral, (dialog, which) -> report(callback, neutralIndex));
            // A cancel reports -1, which never collides with the 0 to 2 indexes the public methods
            // pass in.
            builder.setOnCancelListener(dialog -> report(callback, -1));
            return builder;
        });
    }

    /**
     * Defers building the dialog until it runs on the main thread and the activity check has
     * passed.
     */
    private interface BuilderFactory {
        AlertDialog.Builder build();
    }

    private static void showOnMainThread(final Activity activity, final BuilderFactory factory) {
        MainThreadTask.runOnMainThread(() -> {
            // A null or finishing activity cannot host the dialog window, so the request is logged
            // and dropped and the callback is never called.
            if (activity == null || activity.isFinishing()) {
                AppLogger.logError(Toaster.class, "No activity to show a dialog on");
                return;
            }
            try {
                AlertDialog dialog = factory.build().create();
                // Touches outside the dialog never dismiss it, so the back key (when cancelable)
                // is the only cancel path.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } catch (Exception e) {
                // A failure while building or showing is logged and not rethrown, and the callback
                // is not called.
                AppLogger.logError(Toaster.class, "Failed to show dialog", e);
            }
        });
    }

    private static void report(Callback callback, int which) {
        // A null callback is allowed, for dialogs whose outcome nobody needs.
        if (callback != null)
            callback.onChoice(which);
    }
}
