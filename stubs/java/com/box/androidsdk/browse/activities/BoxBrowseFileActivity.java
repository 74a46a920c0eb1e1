// Stand-in for the Box Android Browse SDK activity com.box.androidsdk.browse.activities.BoxBrowseFileActivity
// (the SDK is not available here): lists the files of the session's local folder (see BoxSession)
// and returns the tapped one as a BoxFile in the result extra "extraBoxFile". Only the members the
// app uses.
package com.box.androidsdk.browse.activities;

import android.content.Context;
import android.content.Intent;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;

import standin.LocalFolderPickerActivity;

public class BoxBrowseFileActivity extends LocalFolderPickerActivity {

    public static IntentBuilder createIntentBuilder(Context context, BoxSession session) {
        return new IntentBuilder(context, session);
    }

    public static class IntentBuilder {
        private final Context context;
        private final BoxSession session;

        IntentBuilder(Context context, BoxSession session) {
            this.context = context;
            this.session = session;
        }

        public Intent createIntent() {
            File folder = session.getLocalFolder();
            return new Intent(context, BoxBrowseFileActivity.class)
                    .putExtra(EXTRA_FOLDER, folder == null ? null : folder.getPath());
        }
    }

    @Override
    protected Intent resultFor(File file) {
        String name = file.getName();
        return new Intent().putExtra("extraBoxFile", new BoxFile(name, name));
    }
}
