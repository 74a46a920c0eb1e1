/*
 * Lets the user choose a file in the OneDrive picker and downloads it into the transfer directory.
 * startPicker opens the picker and asks for a download link. onPickerResult reads the picked item
 * and passes it to downloadFile, which checks the link and name, shows a LoadingDialog and copies
 * the HTTP body on a background thread into a randomly named transfer file. It then hands that
 * file to OneDriveDownloadTask. A one-element cancelled array is shared by the dialog callback and
 * the copy loop: the callback sets it and finishes the activity, and the loop stops on its next
 * pass.
 */
package com.alsaro;

import android.content.Intent;
import android.net.Uri;

import com.alsaro.transfer.TransferDirectory;
import com.alsaro.view.LoadingDialog;
import com.microsoft.onedrivesdk.picker.LinkType;
import com.microsoft.onedrivesdk.picker.IPickerResult;
import com.microsoft.onedrivesdk.picker.Picker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

class OneDriveDownloader extends BaseImportHandler {

    public OneDriveDownloader(BaseActivity activity, int requestCode) {
        super(activity, requestCode);
    }

    /**
     * Returns false when the picker yields no result for these codes, and true once a download
     * thread has been started. If reading the result throws, the error is logged and the picker is
     * opened again.
     */
    public boolean onPickerResult(int requestCode, int resultCode, Intent data) {
        try {
            IPickerResult result = Picker.createPicker("YOUR_ONEDRIVE_APP_ID").getPickerResult(requestCode, resultCode, data);
            if (result == null) {
                return false;
            }

            // downloadFile returns as soon as its thread is started, so true means the download
            // began, not that it finished.
            downloadFile(result);
            return true;
        } catch (Exception ex) {
            AppLogger.logError(this, "Failed to read onedrive results", ex);

            // reopen the picker
            return startPicker();
        }
    }

    /**
     * Always returns true; the picked item is expected back through onPickerResult.
     */
    public boolean startPicker() {
        Picker.createPicker("YOUR_ONEDRIVE_APP_ID").startPicking(activity, LinkType.DownloadLink);
        return true;
    }

    private void downloadFile(IPickerResult result) {
        Uri downloadUri = result.getLink();
        if (downloadUri == null) {
            AppLogger.logError(this, "Missing url from onedrive result");
            return;
        }

        String fileName = result.getName();
        if (fileName == null) {
            AppLogger.logError(this, "Missing file name from onedrive result");
            return;
        }

        URL url;
        try {
            // The Android Uri is turned into a java.net.URL so HttpURLConnection can be used. A
            // malformed link is logged and the method returns before any dialog is shown.
            url = new URL(downloadUri.toString());
        } catch (Exception ex) {
            AppLogger.logError(this, "Failed to parse url: " + downloadUri.toString(), ex);
            return;
        }

        // set once the dialog is dismissed; also stops the download loop
        boolean[] cancelled = new boolean[] {false};
        LoadingDialog dialog = new LoadingDialog(activity, "downloading", 200L, 300L, dlg -> {
            // The guard makes the callback act only once: a second call finds the flag already set
            // and does not finish the activity again.
            if (cancelled[0]) {
                return;
            }
            cancelled[0] = true;
            activity.finish();
        });

        // Network I/O runs on its own thread because Android rejects network calls on the main
        // thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 is logged, nothing is written and the dialog is closed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    AppLogger.logError(this, "OneDrive: server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    dialog.dismiss();
                    return;
                }

                // getContentLength is -1 when the server sends no length; here the value is only
                // logged and passed on.
                int fileLength = connection.getContentLength();
                // A random UUID name keeps repeated or overlapping downloads from writing to the
                // same transfer file.
                final File file = TransferDirectory.getTransferFile(UUID.randomUUID().toString());

                // download the file
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(file)) {
                    byte data[] = new byte[4096];
                    long totalRead = 0;
                    int count;
                    // The flag is checked after each read, so a cancel stops the copy and leaves a
                    // partial file, with totalRead counting only the bytes written. For example, a
                    // 10,000-byte body read in chunks of 4096, 4096 and 1808 gives totalRead
                    // 10,000.
                    while ((count = input.read(data)) != -1 && !cancelled[0]) {
                        totalRead += count;
                        output.write(data, 0, count);
                    }

                    AppLogger.logInfo(this, "OneDrive: " + fileName + ", read " + totalRead + " bytes, wanted " + fileLength);
                    // The task is given the flag, the file, the dialog and both the expected and
                    // actual lengths. It is created even if the loop ended because of a cancel.
                    new OneDriveDownloadTask(this, cancelled, file, dialog, fileLength, totalRead, fileName);
                }

            } catch (Exception ex) {
                // Any exception, including one thrown while creating the task, is logged and
                // closes the dialog.
                AppLogger.logError(this, "OneDrive: failed to download file: " + fileName, ex);
                dialog.dismiss();
            } finally {
                // disconnect runs on every path, including the early return for a non-200 status.
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        }).start();
    }
}
