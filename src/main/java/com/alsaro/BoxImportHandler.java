/*
 * Lets the user pick a file from Box and imports it. startBoxPicker authenticates a session and
 * then launches the Box browse activity under the handler's request code. handleActivityResult
 * takes the chosen BoxFile from the result intent and passes it to downloadBoxFile. That method
 * authenticates again, downloads the file into a randomly named transfer file, loads it as a
 * FaxableFile and passes it to the base class, finishing the activity when the import is accepted.
 * A shared completed flag lets only the first of the dialog's callback and the load callback act.
 */
package com.alsaro;

import android.content.Intent;

import com.alsaro.transfer.TransferDirectory;
import com.alsaro.view.LoadingDialog;
import com.box.androidsdk.browse.activities.BoxBrowseFileActivity;
import com.box.androidsdk.browse.service.BoxSimpleLocalCache;
import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

class BoxImportHandler extends BaseImportHandler {
    public BoxImportHandler(BaseActivity activity, int requestCode) {
        super(activity, requestCode);
        // These SDK settings are static, so each handler constructed rewrites them, before either
        // method below creates a BoxSession.
        BoxConfig.IS_LOG_ENABLED = true;
        BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID";
        BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
        BoxConfig.setCache(new BoxSimpleLocalCache());
    }

    public boolean handleActivityResult(Intent data) {
        try {
            // A null data intent or an extra of another type throws here, and the catch logs it
            // and reopens the picker.
            BoxFile file = (BoxFile) data.getSerializableExtra("extraBoxFile");
            downloadBoxFile(file);
            return true;
        } catch(Exception ex) {
            AppLogger.logError(this, "Failed to read box results", ex);

            return startBoxPicker();
        }
    }

    public boolean startBoxPicker() {
        BoxSession session = new BoxSession(activity);

        // The method returns true at once. The browse activity is started only after
        // authentication succeeds, and a failed login launches nothing.
        session.authenticate(activity, response -> {
            if(!response.isSuccess()) return;

            try {
                Intent intent = BoxBrowseFileActivity.createIntentBuilder(activity, session).createIntent();
                activity.startActivityForResult(intent, requestCode);
            } catch(Exception ex) {}
        });

        return true;
    }

    private void downloadBoxFile(final BoxFile file) {
        // This is a one-element array so both lambdas can set it. Whichever callback runs first
        // sets it, and the other then returns without acting.
        final boolean[] completed = {false};
        final LoadingDialog dialog = new LoadingDialog(activity, "downloading", 200L, 300L, _dialog -> {
            if(completed[0]) return;
            completed[0] = true;
            activity.finish();
        });

        final BoxSession session = new BoxSession(activity);

        session.authenticate(activity, response -> {
            if(!response.isSuccess()) {
                dialog.dismiss();
                return;
            }

            AppLogger.logInfo(this, "File selected: " + file.getName());
            BoxApiFile apiFile = new BoxApiFile(session);

            // The random UUID name gives each download its own file, and createNewFile creates it
            // before the SDK writes into it.
            File destFile = TransferDirectory.getTransferFile(UUID.randomUUID().toString());
            try {
                destFile.createNewFile();
                BoxDownload download = apiFile.getDownloadRequest(destFile, file.getId()).send();
                // The stream is closed once loadFromStream returns; the temporary file is then
                // deleted in finally.
                try (FileInputStream stream = new FileInputStream(download.getOutputFile())) {
                    // A null setupFile makes handleSelectedFile return false, so the activity
                    // stays open.
                    FaxableFile.loadFromStream(stream, download.getFileName(), setupFile -> {
                        if(completed[0]) return;
                        completed[0] = true;

                        dialog.dismiss();

                        if(handleSelectedFile(setupFile)) {
                            activity.finish();
                        }
                    });
                } catch (Exception ex) {
                    AppLogger.logError(this, "Failed to re-open temporary file", ex);
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                // On download failure the dialog is closed.
                AppLogger.logError(this, "Failed to download box file: " + file.getName(), ex);
                dialog.dismiss();
            }
            finally {
                // This runs after success and after either failure path.
                destFile.delete();
            }
        });
    }
}
