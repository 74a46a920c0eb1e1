/*
 * Developer helpers that reset parts of the app state and then ask the user to restart the app by
 * hand. Resets that need a restart end in showRestartDialog, which falls back to a toast when no
 * activity is given. The reinstall and login resets first clear the stored Google account and call
 * the activity's sign-out, then continue from its callback. The other methods reset message,
 * onboarding or review state directly through AppState.
 */
package com.alsaro.util;

import android.app.AlertDialog;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.BaseActivity;
import com.alsaro.BaseApplication;
import com.alsaro.view.Toaster;

import java.io.File;

public class RestartHelper {


    public RestartHelper() {

    }


    /**
     * The builder is prepared on the calling thread, but create and show are handed to
     * runOnMainThread.
     */
    private void showRestartDialog(BaseActivity activity) {
        if (activity == null) {
            Toaster.show("Manual Restart Required");
            return;
        }
        AlertDialog.Builder popupBuilder = new AlertDialog.Builder(activity, AppState.getInstance().getDialogTheme());
        popupBuilder.setTitle("Manual Restart Required");
        popupBuilder.setMessage("Use the app launcher to kill this app and restart it to complete the test process.");

        MainThreadTask.runOnMainThread(() -> {
            AlertDialog dialog = popupBuilder.create();
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
            } catch (Exception ignore) {
                // failure to show the dialog is ignored
            }
        });
    }

    public void simulateUpgrade(BaseActivity activity) {
        // Marks the last seen notice version as 1, so the next start counts as an upgrade, before
        // the user is asked to restart by hand.
        AppState.getInstance().setIntIfChanged("_lnbi", 1);
        showRestartDialog(activity);
    }


    public void simulateReinstall(BaseActivity activity) {
        // The callback ignores the sign-out result, so prefs are cleared whether or not sign-out
        // succeeds.
        signOutGoogle(activity, authorized -> {
            clearSharedPrefs();
            showRestartDialog(activity);
        });
    }

    public void resetPrefsAndRestart(BaseActivity activity) {
        clearSharedPrefs();
        showRestartDialog(activity);
    }

    private void clearSharedPrefs() {
        // shared_prefs lives next to the files directory in the app's data directory
        File[] dirs = new File(BaseApplication.getInstance().getFilesDir().getParent() + "/shared_prefs/").listFiles();
        // listFiles gives null when the directory does not exist, and then nothing is deleted.
        if (dirs != null) {
            for (File fd : dirs) {
                fd.delete();
            }

        }
    }

    public void resetGoogleLogin(BaseActivity activity) {
        signOutGoogle(activity, authorized -> showRestartDialog(activity));
    }

    /**
     * markUnreadMessages reports whether anything changed, and that picks the toast text.
     */
    public void resetMessagePrompts() {
        boolean changed = AppState.getInstance().markUnreadMessages();
        if (changed) {
            Toaster.show("message list updated");
        } else {
            Toaster.show("no changes found");
        }
    }

    public void resetOnboarding() {
        AppState.getInstance().resetOnboarding();
        Toaster.show("onboarding reset");
    }

    public void resetReview() {
        AppState.getInstance().resetUserRate();
    }

    public void showWhatsNew(BaseActivity activity) {
        if (activity == null) {
            return;
        }
        activity.startWhatsNewActivity();
    }

    /**
     * The stored account is cleared first in every case; without an activity the callback gets
     * false at once, so callers still go on to their restart dialog.
     */
    private void signOutGoogle(BaseActivity activity, BoolCallback callback) {
        AppState.getInstance().clearGoogleAccount();
        if (activity == null) {
            AppLogger.logError(this, "activity source is null, unable to check google signin status");
            callback.onStateChanged(false);
            return;
        }
        activity.signOut(callback);
    }


}
