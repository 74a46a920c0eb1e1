package com.alsaro;

import com.alsaro.view.LoadingDialog;

import java.io.File;
import java.io.FileInputStream;

/**
 * Finishes a OneDrive download on the download thread: unless the user cancelled or the download
 * came up short, the file is loaded into a FaxableFile, then the dialog is closed, the file added
 * to the job and the activity finished. The downloaded file is deleted in every case.
 */
class OneDriveDownloadTask {
    /**
     * All work runs in the constructor, on the thread that builds it. cancelled[0] is read before
     * and after loading and is set on success.
     */
    OneDriveDownloadTask(OneDriveDownloader downloader, boolean[] cancelled, File file, LoadingDialog dialog,
                         int fileLength, long totalRead, String fileName) {
        try {
            if (cancelled[0]) {
                return;
            }
            // A length of -1 means the server sent none, so only a known length is checked.
            if (fileLength >= 0 && totalRead != fileLength) {
                // As with Box, a failed download closes the dialog.
                AppLogger.logError(downloader, "OneDrive: incomplete download of " + fileName);
                dialog.dismiss();
                return;
            }
            try (FileInputStream stream = new FileInputStream(file)) {
                // file is deleted in finally as soon as this call returns, so loadFromStream must
                // have read the stream by then.
                FaxableFile.loadFromStream(stream, fileName, faxableFile -> {
                    if (cancelled[0]) {
                        return;
                    }
                    // Set before dismissing, so the dialog's listener does not finish the activity.
                    cancelled[0] = true;
                    dialog.dismiss();

                    // The activity finishes only when handleSelectedFile accepts the file.
                    if (downloader.handleSelectedFile(faxableFile)) {
                        downloader.activity.finish();
                    }
                });
            }
        } catch (Exception ex) {
            AppLogger.logError(downloader, "OneDrive: failed to import file: " + fileName, ex);
            dialog.dismiss();
        } finally {
            // The delete result is ignored, so a file that cannot be deleted stays in place.
            file.delete();
        }
    }
}
