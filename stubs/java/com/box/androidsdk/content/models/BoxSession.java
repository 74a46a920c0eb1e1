// Stand-in for the Box Android Content SDK class com.box.androidsdk.content.models.BoxSession (the
// SDK is not available here). The "Box account" is a local folder named by the system property
// box.stub.folder: signing in succeeds when that folder exists. Only the members the app uses.
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.requests.BoxResponse;

import java.io.File;

public class BoxSession {
    public BoxSession(Context context) {
    }

    /** The folder that holds this account's files, or null when the setting is missing. */
    public File getLocalFolder() {
        String path = System.getProperty("box.stub.folder");
        return path == null ? null : new File(path);
    }

    /** Reports at once, on the calling thread, whether the account's folder exists. */
    public void authenticate(Context context, BoxFutureTask.OnCompletedListener<BoxSession> listener) {
        File folder = getLocalFolder();
        listener.onCompleted(new BoxResponse<>(folder != null && folder.isDirectory()));
    }
}
