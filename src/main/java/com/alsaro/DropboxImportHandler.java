/*
 * Imports a file picked with the Dropbox Chooser. startDropboxPicker launches the chooser for a
 * direct link under the handler's request code. handleActivityResult reads the link and loads it
 * through FaxableFile.loadFromUri behind a loading dialog. When the result can't be read, the
 * picker is launched again.
 */
package com.alsaro;

import android.content.Intent;

import com.alsaro.view.LoadingDialog;
import com.dropbox.chooser.android.DbxChooser;

class DropboxImportHandler extends BaseImportHandler {
    public DropboxImportHandler(BaseActivity activity, int requestCode) {
        super(activity, requestCode);
    }

    public boolean handleActivityResult(Intent data) {
        try {
            DbxChooser.Result result = new DbxChooser.Result(data);
            downloadDropboxLink(result);
            return true;
        }
        catch(Exception ex) {
            AppLogger.logError(this, "Failed to read dropbox results", ex);

            return startDropboxPicker();
        }
    }

    public boolean startDropboxPicker() {
        DbxChooser dbxChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");
        dbxChooser.forResultType(DbxChooser.ResultType.DIRECT_LINK);
        dbxChooser.launch(activity, requestCode);
        return true;
    }

    private void downloadDropboxLink(DbxChooser.Result result) {
        AppLogger.logInfo(this, "Link to selected file: " + result.getLink());

        LoadingDialog dialog = new LoadingDialog(activity, "downloading");
        // handleSelectedFile turns a null setupFile into false, so the activity is finished only
        // when the base class accepts the file.
        FaxableFile.loadFromUri(result.getLink(), null, false, setupFile -> {
                dialog.dismiss();

                if(handleSelectedFile(setupFile)) {
                    activity.finish();
                }
            }
        );
    }
}
