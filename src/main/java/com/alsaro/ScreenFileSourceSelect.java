/*
 * Lets the user pick a document source, starts the matching picker, camera or companion app, and
 * imports what comes back. Each source runs under its own request code: 101 for the storage
 * permission, 102 for file choosers and companion apps, 103 for the camera, 104 for photos, and
 * 111 for the cloud pickers. onActivityResult routes each result by that code and, for 111, by
 * pickerType. Single files go through verifySenderInfo to loadFaxFile, and several files are
 * forwarded to a send-multiple intent before the screen closes. capturePath and pickerType link a
 * launch to its later result, and both are kept across recreation through the saved-instance
 * bundle.
 */
package com.alsaro;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alsaro.faxfile.R;
import com.alsaro.util.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ScreenFileSourceSelect extends BaseActivity {

    /**
     * Records which cloud picker was launched last, because Box, Dropbox and OneDrive all report
     * back under the same request code 111.
     */
    enum FilePickerType {
        GOOGLE_DRIVE,
        DROPBOX,
        ONEDRIVE,
        BOX,
        NONE,
    }

    /**
     * Path of the file the camera was told to write; set only once a camera app is found, and
     * cleared after the photo is imported.
     */
    private String capturePath = null;
    /**
     * Starts as NONE, and each cloud pick method overwrites it just before launching.
     */
    private FilePickerType pickerType = FilePickerType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_file_source_select);

        // The Google Drive and more-files buttons both open the same generic file browser.
        setViewClickListener(R.id.faxCoverButton, v -> pickFromDevice());
        setViewClickListener(R.id.faxReceiveButton, v -> pickFromFaxReceive());
        setViewClickListener(R.id.simpleScanButton, v -> pickFromSimpleScan());
        setViewClickListener(R.id.googleDriveButton, v -> pickFromFileBrowser());
        setViewClickListener(R.id.dropboxButton, v -> pickFromDropbox());
        setViewClickListener(R.id.onedriveButton, v -> pickFromOneDrive());
        setViewClickListener(R.id.boxButton, v -> pickFromBox());
        setViewClickListener(R.id.photosButton, v -> pickFromPhotos());
        setViewClickListener(R.id.cameraButton, v -> captureFromCamera());

        setViewClickListener(R.id.moreFilesButton, v -> pickFromFileBrowser());
    }

    private void pickFromDevice() {
        // Without read permission the request goes out under code 101 and this call ends;
        // onRequestPermissionsResult calls back into this method once access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AppLogger.logInfo(this, "requesting READ_EXTERNAL_STORAGE permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    101);
            return;
        }
        launchFileChooser(true);
    }

    private void pickFromFileBrowser() {
        final String title = getString(R.string.select_file_title);
        final String[] types = new String[] { "image/jpeg", "image/png", "image/jpg", "application/pdf", "application/postscript",
                "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" };
        final String startPath = FaxApp.getInstance().getString("lastpath");

        Intent generic = new Intent(Intent.ACTION_GET_CONTENT);
        generic.setType("*/*");
        // The last-used path and the faxfile flag are extras only a receiver that reads them will
        // act on; ACTION_GET_CONTENT itself ignores them.
        generic.putExtra("uri", startPath);
        generic.putExtra("faxfile", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            generic.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        generic.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            Intent chooser = Intent.createChooser(generic, title);
            // The result comes back under code 102 and is handled as a plain file selection in
            // onActivityResult.
            startActivityForResult(chooser, 102);
        } catch (ActivityNotFoundException e) {
            showMessage("Missing File Browser");
        }
    }

    private void pickFromFaxReceive() {
        PackageManager manager = getPackageManager();
        if (manager == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setPackage("com.alsaro.faxreceive");
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Resolving the package-bound intent checks whether the companion app is installed; with
        // no match the user is sent to its store listing instead.
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        if (infos.size() > 0) {
            startActivityForResult(intent, 102);
            return;
        }

        // launch the app store
        try {
            // Uses the market scheme first, and falls back to the web store page when no app can
            // handle that scheme.
            Uri marketUri = Uri.parse("market://details?id=com.alsaro.faxreceive");
            Intent appInStore = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(appInStore);
        } catch (ActivityNotFoundException anfe) {
            // if google play isn't installed
            Intent appInStore =
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.alsaro.faxreceive")
                    );
            startActivity(appInStore);
        }
    }

    private void pickFromSimpleScan() {
        PackageManager manager = BaseApplication.getInstance().getPackageManager();
        if (manager == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setPackage("com.alsaro.simplescan");
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // On API 18 and later the scanner may return several files; these arrive as ClipData and
        // are forwarded together by handleAddFileIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        if (infos.size() > 0) {
            startActivityForResult(intent, 102);
            return;
        }

        // launch the app store
        try {
            Uri marketUri = Uri.parse("market://details?id=com.alsaro.simplescan");
            Intent appInStore = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(appInStore);
        } catch (ActivityNotFoundException anfe) {
            // if google play isn't installed
            Intent appInStore =
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.alsaro.simplescan")
                    );
            startActivity(appInStore);
        }
    }

    /**
     * Runs the same package-bound query as pickFromSimpleScan, without the multiple-selection
     * extra, so onResume can enable the scan button once the app appears.
     */
    private boolean isSimpleScanInstalled() {
        PackageManager manager = BaseApplication.getInstance().getPackageManager();
        if (manager == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setPackage("com.alsaro.simplescan");
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        return (infos.size() > 0);
    }

    private void pickFromBox() {
        // pickerType is set before the picker starts so the later 111 result reaches the matching
        // handler; a new handler object is built again when the result arrives.
        pickerType = FilePickerType.BOX;
        new BoxImportHandler(this, 111).startBoxPicker();
    }

    private void pickFromDropbox() {
        pickerType = FilePickerType.DROPBOX;
        new DropboxImportHandler(this, 111).startDropboxPicker();
    }

    private void pickFromOneDrive() {
        pickerType = FilePickerType.ONEDRIVE;
        new OneDriveDownloader(this, 111).startPicker();
    }

    private void pickFromPhotos() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Its result returns under code 104 and goes to handlePhotosResult.
        startActivityForResult(pickIntent, 104);
    }

    private void captureFromCamera() {
        PackageManager manager = BaseApplication.getInstance().getPackageManager();
        if (manager == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The capture file lives under the cache camera folder, named with a random UUID so
        // captures never collide. FileProvider.getUriForFile requires the
        // package-plus-.camerarequest authority to be configured for that folder.
        File cameraDir = new File(getCacheDir(), "camera");
        cameraDir.mkdirs();
        File file = new File(cameraDir, UUID.randomUUID().toString() + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".camerarequest", file));
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            // capturePath is only set when a camera app exists, so a null path in
            // handleCameraResult means no capture was started.
            capturePath = file.getPath();
            startActivityForResult(intent, 103);
        }
        else {
            showMessage("no camera");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromDevice();
                }
                else {
                    AppLogger.logInfo(this, "User denied READ_EXTERNAL_STORAGE permission");
                    showMessage("external storage permission required");
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!FaxApp.getInstance().simpleScanEnabled) {
                if (isSimpleScanInstalled()) {
                    FaxApp.getInstance().simpleScanEnabled = true;
                }
            }
            // simpleScanEnabled, once set true here, is never set back to false by this class, so
            // the button stays enabled after the app has been found once.
            setViewEnabled(R.id.simpleScanButton, FaxApp.getInstance().simpleScanEnabled);
        } catch (Exception e) {
            AppLogger.logError(this, "Failed to set simplecan source state", e);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // When OneDrive was the last picker, a fresh downloader gets the first look at every
        // result; if it consumes the result, nothing else runs.
        if (pickerType == FilePickerType.ONEDRIVE && new OneDriveDownloader(this, 111).onPickerResult(requestCode, resultCode, intent)) {
            return;
        }
        switch (requestCode) {
            case 111:
                // A cancelled cloud pick returns silently, with no message.
                if (resultCode != RESULT_OK) {
                    return;
                }
                switch (pickerType) {
                    case GOOGLE_DRIVE:
                        new DriveNoticeHandler(this, 111).handleDriveIntent(intent);
                        return;
                    case DROPBOX:
                        new DropboxImportHandler(this, 111).handleActivityResult(intent);
                        return;
                    // Example: pickerType ONEDRIVE, code 111, RESULT_OK and the downloader
                    // declines. The inner switch breaks, control falls into case 102, and the
                    // intent is read as an ordinary selected file.
                    case ONEDRIVE:
                        // OneDrive results are handled like a selected file
                        break;
                    case BOX:
                        new BoxImportHandler(this, 111).handleActivityResult(intent);
                        return;
                    default:
                        AppLogger.logError(this, "Unexpected type for filePickerType: " + pickerType);
                        return;
                }
                // fall through

            case 102:
                try {
                    // A failure here shows "invalid file" and then breaks out of the switch, so
                    // super.onActivityResult is not called for code 102.
                    if (resultCode != RESULT_OK) {
                        showMessage("no file selected");
                        return;
                    }
                    handleAddFileIntent(intent);
                    return;
                } catch (Exception e) {
                    AppLogger.logError(this, "Failed to process file add request", e);
                    showMessage("invalid file");
                    break;
                }
            case 103:
                handleCameraResult(resultCode);
                return;

            case 104:
                // After the photo is handled, control falls through so the base class also sees
                // the 104 result.
                handlePhotosResult(resultCode, intent);
                // fall through

            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * A failure while adding the photo is logged and shown as "invalid file".
     */
    private void handlePhotosResult(int resultCode, Intent intent) {
        // A cancelled photo pick is only logged; the user sees no message.
        if (resultCode != RESULT_OK) {
            AppLogger.logError(this, "photos returned resultCode " + resultCode);
            return;
        }
        try {
            handleAddFileIntent(intent);
        } catch (Exception e) {
            AppLogger.logError(this, "Failed to add photo", e);
            showMessage("invalid file");
            return;
        }
    }

    private void handleCameraResult(int resultCode) {
        if (resultCode != RESULT_OK) {
            AppLogger.logError(this, "camera returned resultCode " + resultCode);
            return;
        }

        if (capturePath == null) {
            AppLogger.logError(this, "camera successful, but photoPath is null");
            return;
        }

        try {
            FileInputStream photoStream = new FileInputStream(capturePath);
            // The display name is built from the current time in year-month-day hour:minute:second
            // form, followed by .jpg.
            String name = "Photo " + AppUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + ".jpg";
            // The callback runs after loading finishes. It deletes the temporary capture and
            // clears capturePath whether or not the import succeeded, and closes the screen only
            // when importFaxFile reports the file was added.
            FaxableFile.loadFromStream( photoStream, name, setupFile -> {
                try {
                    boolean added = importFaxFile(setupFile);
                    try {
                        new File(capturePath).delete();
                    } catch (Exception ex) {
                    }
                    capturePath = null;
                    if (added)
                        finish();

                } catch (Exception e) {
                    AppLogger.logError(ScreenFileSourceSelect.this, "error processing camera image", e);
                }
            });
        }
        catch (Exception e) {
            AppLogger.logError(this, "failed to add image from camera", e);
        }
    }

    /**
     * Checks the intent in a fixed order: ClipData, then the data URI, then an EXTRA_STREAM list,
     * then a single EXTRA_STREAM. Example: a scan returning three ClipData items sends all three
     * URIs on and finishes, even if getData is also set. A null intent is ignored silently.
     */
    private void handleAddFileIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                uris.add(item.getUri());
            }
            sendMultipleFiles(uris);
            finish();
            return;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            // verifySenderInfo decides whether the file is customizable and passes that flag to
            // loadFaxFile through the callback.
            verifySenderInfo(intent, customizable -> loadFaxFile(uri, customizable));
            return;
        }
        ArrayList<Uri> shared = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (shared != null && shared.size() > 0) {
            sendMultipleFiles(shared);
            finish();
            return;
        }
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            // A single stream is loaded directly, as not customizable.
            loadFaxFile(stream, false);
            return;
        }
        showMessage("missing file data");
    }

    private void sendMultipleFiles(ArrayList<Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return;
        }
        // Forwards every URI to the app's own faxfile package as one ACTION_SEND_MULTIPLE intent
        // typed application/pdf, whatever the files' real types. A null or empty list sends
        // nothing.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setPackage("com.alsaro.faxfile");
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both fields are saved so a camera or picker result delivered to a recreated activity
        // still finds its path and picker type.
        outState.putString("captureLocationPath", capturePath);
        outState.putSerializable("filePickerType", pickerType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        capturePath = state.getString("captureLocationPath");
        // If the stored value cannot be cast, the error is swallowed and pickerType keeps its
        // current value.
        try {
            pickerType = (FilePickerType)state.getSerializable("filePickerType");
        }
        catch (Exception ignored) { }
        super.onRestoreInstanceState(state);
    }
}
