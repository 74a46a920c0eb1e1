// Stand-in for the Dropbox Chooser SDK class com.dropbox.chooser.android.DbxChooser (the SDK is not
// available here). Instead of the Dropbox app, launch opens DbxChooserActivity over a local folder
// named by the system property dropbox.stub.folder; the chosen file comes back as a direct link
// (a file: Uri) that Result reads from the result intent. Only the members the app uses.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {
    public enum ResultType {
        DIRECT_LINK,
    }

    static final String EXTRA_FOLDER = standin.LocalFolderPickerActivity.EXTRA_FOLDER;
    static final String EXTRA_LINK = "link";

    private final String appKey;
    private ResultType resultType = ResultType.DIRECT_LINK;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, DbxChooserActivity.class);
        intent.putExtra(EXTRA_FOLDER, System.getProperty("dropbox.stub.folder"));
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Result {
        private final Uri link;

        public Result(Intent intent) {
            link = intent.getParcelableExtra(EXTRA_LINK);
        }

        public Uri getLink() {
            return link;
        }
    }
}
