package com.alsaro.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.ParentScreen;
import com.alsaro.util.MainThreadTask;

/**
 * A progress dialog with a message. It appears after showDelayMillis, unless dismissed first, and
 * once shown it stays at least minShowMillis so it does not flicker. The dismiss listener runs
 * once, when the dialog is dismissed or cancelled by the user (only a dialog with a listener can
 * be cancelled). The dialog is registered with its ParentScreen, which hides it on destroy.
 */
@SuppressWarnings("deprecation")
public class LoadingDialog implements DialogInterface {
    private final Activity activity;
    private final String message;
    private final long minShowMillis;
    private final DialogInterface.OnDismissListener listener;
    private ProgressDialog dialog = null;
    private long shownAt = 0;
    private boolean done = false;

    public LoadingDialog(Activity activity, String message) {
        // No delay, no minimum time and no listener, so the user cannot cancel it.
        this(activity, message, 0L, 0L, null);
    }

    public LoadingDialog(Activity activity, String message, long showDelayMillis, long minShowMillis, DialogInterface.OnDismissListener listener) {
        this.activity = activity;
        this.message = message;
        this.minShowMillis = minShowMillis;
        this.listener = listener;

        // Registered before the show is scheduled, so the screen's hide also stops a show still
        // waiting out its delay.
        ParentScreen screen = ParentScreen.asParentScreen(activity);
        if (screen != null)
            screen.addDialog(this);

        new MainThreadTask(showDelayMillis) {
            @Override
            public void run() {
                showNow();
            }
        };
    }

    private void showNow() {
        // A dismiss or hide during the delay sets done, and then nothing is ever shown.
        if (done || activity == null || activity.isFinishing())
            return;

        try {
            dialog = new ProgressDialog(activity, AppState.getInstance().getDialogTheme());
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            dialog.setCancelable(listener != null);
            dialog.setCanceledOnTouchOutside(false);
            // A back-key cancel goes through dismiss, so the listener still runs once.
            dialog.setOnCancelListener(d -> dismiss());
            dialog.show();
            shownAt = System.currentTimeMillis();
        } catch (Exception e) {
            AppLogger.logError(this, "Failed to show loading dialog", e);
            dialog = null;
        }
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        MainThreadTask.runOnMainThread(() -> {
            if (done)
                return;
            done = true;

            // This is the time left of the minimum. Shown at 1000 ms with minShowMillis 500 and
            // dismissed at 1200 ms, it waits 300 ms; a dialog never shown waits 0.
            long wait = (dialog == null) ? 0 : shownAt + minShowMillis - System.currentTimeMillis();
            if (wait > 0) {
                new MainThreadTask(wait) {
                    @Override
                    public void run() {
                        close(true);
                    }
                };
            } else {
                close(true);
            }
        });
    }

    /** Takes the dialog down without calling the listener, e.g. when the screen goes away. */
    public void hide() {
        MainThreadTask.runOnMainThread(() -> {
            // This also blocks a pending show and stops any later dismiss from calling the
            // listener.
            done = true;
            close(false);
        });
    }

    private void close(boolean notify) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
                // the window may already be gone with its activity
            }
            dialog = null;
        }

        ParentScreen screen = ParentScreen.asParentScreen(activity);
        if (screen != null)
            screen.removeDialog(this);

        if (notify && listener != null)
            listener.onDismiss(this);
    }
}
