/*
 * Answers a Drive request with a message pointing users to the generic file picker;
 * handleDriveIntent delegates to showDriveUnsupported, so both return false after the message is
 * shown.
 */
package com.alsaro;

import android.content.Intent;

import com.alsaro.view.Toaster;

class DriveNoticeHandler {
    private final BaseActivity activity;

    public DriveNoticeHandler(BaseActivity activity, int type) {
        this.activity=activity;
    }

    public boolean handleDriveIntent(Intent data) {
        return showDriveUnsupported();
    }

    public boolean showDriveUnsupported() {
        final String msg="Google is no longer supporting the Google Drive android API. " +
                "Please browse your Google Drive files using the generic file picker.";
        Toaster.showMessage(activity,"Google Drive","OK", msg);
        return false;
    }
}
