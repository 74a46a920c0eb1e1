/*
 * Exercises each way a document can reach the current fax job: shares and views sent to the fax
 * setup screen, the app's file browser, the device picker, camera and photos, companion apps, and
 * the cloud pickers. Test files are written into the docs folder under the app's files dir and are
 * mostly served through the Documents provider as content Uris, so the app reads them as another
 * app's files. A file counts as added when assertStored finds its type, a hash of the source
 * bytes, and a stored copy named by that hash. shown reads the names the setup screen lists.
 * Refusals are checked through dialogText and toasts. PdfPages replaces PdfRenderer so the small
 * PDFs built here report a page count.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsaro.faxfile.R;
import android.Manifest;
import android.app.Application;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.alsaro.filebrowser.FileEntry;
import com.alsaro.filebrowser.ScreenFileBrowser;
import com.alsaro.transfer.FileHasher;
import com.box.androidsdk.browse.activities.BoxBrowseFileActivity;
import com.dropbox.chooser.android.DbxChooserActivity;
import com.microsoft.onedrivesdk.picker.OneDrivePickerActivity;
import java.io.OutputStream;
import java.nio.file.Files;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics make Bitmap.compress write real PNG, JPEG and WebP bytes for the app to decode,
 * and the PdfPages shadow replaces PdfRenderer for every test in the class.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AddDocumentTest.PdfPages.class)
public class AddDocumentTest {

    /**
     * The authority under which Documents is registered; content() builds Uris with it.
     */
    private static final String DOCS = "test.documents";
    private ScreenFaxSetup setup;
    private Context app;

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    @Before
    public void openSetup() {
        app = RuntimeEnvironment.getApplication();
        FaxApp.getInstance().markWelcomeDone();
        // Each test starts from a fresh fax setup screen, and the provider is registered again so
        // content Uris resolve.
        setup = Robolectric.buildActivity(ScreenFaxSetup.class).setup().get();
        Robolectric.setupContentProvider(Documents.class, DOCS);
    }

    private List<FaxableFile> files() {
        return FaxApp.getInstance().currentFaxJob.getJob().fileList;
    }

    /** The names the fax setup screen lists. */
    private List<String> shown() {
        LinearLayout list = setup.findViewById(R.id.fileList);
        List<String> names = new ArrayList<>();
        // Every child of the file list is read as a TextView, one per added file, in the order
        // added.
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i)).getText().toString());
        return names;
    }

    static File pdf(File dir, String name) throws IOException {
        // A minimal PDF with one page object. PdfPages counts "/Type/Page" followed by a word
        // boundary, so "/Type/Pages" in object 2 does not count and this file has exactly 1 page.
        String body = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
        return write(dir, name, body.getBytes(StandardCharsets.US_ASCII));
    }

    static File image(File dir, String name, Bitmap.CompressFormat format, int width, int height) throws IOException {
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG and WebP ignore nothing here, but PNG compression ignores the quality of 90;
            // only the width and height decide how the app judges the image size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    static File write(File dir, String name, byte[] bytes) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private File docs() {
        return new File(app.getFilesDir(), "docs");
    }

    /**
     * The name is encoded into the last path segment; Documents gets it back decoded through
     * getLastPathSegment, so names map straight to files in docs().
     */
    private static Uri content(File file) {
        return Uri.parse("content://" + DOCS + "/" + Uri.encode(file.getName()));
    }

    /**
     * The stored copy is named by the hash of the source bytes, so a match shows the exact bytes
     * reached the outbound dir.
     */
    private void assertStored(FaxableFile file, File source, String type) {
        assertEquals(type, file.filetype);
        assertFalse(file.invalid);
        assertEquals(FileHasher.fileHash(source), file.hashid);
        assertTrue(new File(FaxApp.getInstance().getOutboundDir(), file.hashid).exists());
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is up, or the latest one has been dismissed, so waitFor can poll it
        // as a condition.
        if (dialog == null || !dialog.isShowing()) return null;
        StringBuilder text = new StringBuilder();
        // Collects every text in the window, titles, messages and button labels alike, one per
        // line.
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Buttons are TextViews too, so their labels land in the text as well.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    @Test
    public void sharedFilesReachTheJobAndUnsupportedOnesAreRefused() throws Exception {
        File pdf = pdf(docs(), "letter.pdf");
        File png = image(docs(), "scan.png", Bitmap.CompressFormat.PNG, 1000, 800);
        File webp = image(docs(), "photo.webp", Bitmap.CompressFormat.WEBP, 900, 900);
        File txt = write(docs(), "notes.txt", "plain text".getBytes(StandardCharsets.US_ASCII));

        // The share arrives in the creating intent rather than through onNewIntent.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, content(pdf));
        setup = Robolectric.buildActivity(ScreenFaxSetup.class, send).setup().get();
        assertTrue(AppTesting.waitFor(() -> files().size() == 1));
        assertStored(files().get(0), pdf, "pdf");

        // A file: Uri from ACTION_VIEW is accepted as well as content: Uris.
        setup.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png"));
        assertTrue(AppTesting.waitFor(() -> files().size() == 2));
        assertStored(files().get(1), png, "png");

        // The text file comes first, so its refusal dialog shows while the WebP waits behind it.
        ArrayList<Uri> both = new ArrayList<>(List.of(content(txt), content(webp)));
        setup.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, both));
        assertTrue(AppTesting.waitFor(() -> dialogText() != null));
        assertTrue(dialogText().contains("does not appear to be one of the supported types"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTesting.waitFor(() -> files().size() == 3));
        // The WebP is recorded with file type png.
        assertEquals("png", files().get(2).filetype);
        // The refused text file is not listed, and the order is the order of arrival.
        assertEquals(List.of("letter.pdf", "scan.png", "photo.webp"), shown());
    }

    @Test
    public void sharedSenderNameChosenInThePromptIsSavedAndTakenByTheJob() throws Exception {
        // A saved sender different from the shared one makes the app ask which to keep.
        FaxApp.getInstance().usernamePref.updateString("Ada Lovelace");
        FaxApp.getInstance().fromFaxPref.updateString("+14157360123");
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, content(pdf(docs(), "cover.pdf")))
                .putExtra("FaxFileSenderName", "Grace Hopper");
        setup.onNewIntent(send);
        assertTrue(AppTesting.waitFor(() -> dialogText() != null));
        assertTrue(dialogText().contains("Please select your sender name and phone."));
        // The positive button takes the name that came with the share: it is saved as the
        // preference and set on the job.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppTesting.waitFor(() -> files().size() == 1));
        assertEquals("Grace Hopper", FaxApp.getInstance().usernamePref.getString());
        assertEquals("Grace Hopper", FaxApp.getInstance().currentFaxJob.getJob().senderName);
    }

    private ScreenFileSourceSelect openSources() {
        // The add button starts the source screen, which is built from the intent the setup screen
        // started.
        setup.findViewById(R.id.addDocumentButton).performClick();
        Intent sources = shadowOf(setup).getNextStartedActivity();
        return Robolectric.buildActivity(ScreenFileSourceSelect.class, sources).setup().get();
    }

    /** Tapping a file's row in a list screen (file browser, cloud pickers). */
    private static Intent pick(Activity picker, String name) {
        ListView list = ((ListActivity) picker).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView supplies a row to click; the adapter item decides the match, as a
            // FileEntry's file name or the item itself.
            View row = list.getAdapter().getView(i, null, list);
            Object item = list.getAdapter().getItem(i);
            if (name.equals(item instanceof FileEntry ? ((FileEntry) item).file.getName() : item)) {
                list.performItemClick(row, i, i);
                // The picker's result intent is what the source screen would receive from it.
                return shadowOf(picker).getResultIntent();
            }
        }
        // The name was not in the list at all, which fails the test.
        throw new AssertionError(name + " not listed");
    }

    private void installCompanion(String pkg) {
        // A fake activity in the given package that answers GET_CONTENT with openable data of any
        // type, so intents aimed at that package resolve as if the app were installed.
        ComponentName picker = new ComponentName(pkg, pkg + ".Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs what the click posted before the test looks at the job or the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileBrowserAndDevicePickerAddFilesAndRefuseUnsupportedOnes() throws Exception {
        // Permission and a mounted state let the browser list external storage, where invoice.pdf
        // is written.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pdf = pdf(Environment.getExternalStorageDirectory(), "invoice.pdf");
        ScreenFileSourceSelect sources = openSources();

        // The chooser offers the app's own file browser for GET_CONTENT.
        sources.findViewById(R.id.googleDriveButton).performClick();
        Intent chooser = shadowOf(sources).getNextStartedActivity();
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The first match for GET_CONTENT is the app's own file browser, since no other picker is
        // installed.
        ResolveInfo browserInfo = app.getPackageManager().queryIntentActivities(getContent, 0).get(0);
        assertEquals(ScreenFileBrowser.class.getName(), browserInfo.activityInfo.name);
        Activity browser = Robolectric.buildActivity(ScreenFileBrowser.class,
                new Intent(getContent).setClassName(app, browserInfo.activityInfo.name)).setup().get();
        // The browser's result is delivered as the answer to the chooser request the source screen
        // made.
        shadowOf(sources).receiveResult(chooser, Activity.RESULT_OK, pick(browser, "invoice.pdf"));
        assertTrue(AppTesting.waitFor(() -> files().size() == 1));
        assertStored(files().get(0), pdf, "pdf");
        // After adding a file, the source screen moves on to the fax setup screen.
        assertEquals(ScreenFaxSetup.class.getName(), shadowOf(sources).getNextStartedActivity().getComponent().getClassName());
        // Opened for another action, it still lets its storage receiver go while paused.
        ActivityController<ScreenFileBrowser> other = Robolectric.buildActivity(ScreenFileBrowser.class, new Intent(Intent.ACTION_VIEW)).setup();
        int receivers = shadowOf((Application) app).getRegisteredReceivers().size();
        // Registered receivers are counted before pause and after resume; the count must match, so
        // the receiver is not registered twice.
        other.pause().resume();
        assertEquals(receivers, shadowOf((Application) app).getRegisteredReceivers().size());

        // The device's document picker hands back a content: Uri.
        File jpg = image(docs(), "receipt.jpg", Bitmap.CompressFormat.JPEG, 1000, 800);
        File txt = write(docs(), "notes.txt", "plain text".getBytes(StandardCharsets.US_ASCII));
        sources.findViewById(R.id.moreFilesButton).performClick();
        chooser = shadowOf(sources).getNextStartedActivity();
        // The device picker's answer carries the document only as its data Uri.
        shadowOf(sources).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content(jpg)));
        assertTrue(AppTesting.waitFor(() -> files().size() == 2));
        assertStored(files().get(1), jpg, "jpg");

        sources.findViewById(R.id.moreFilesButton).performClick();
        chooser = shadowOf(sources).getNextStartedActivity();
        shadowOf(sources).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content(txt)));
        assertTrue(AppTesting.waitFor(() -> dialogText() != null));
        assertTrue(dialogText().contains("does not appear to be one of the supported types"));
        // The refused text file leaves the list at the two accepted files.
        assertEquals(List.of("invoice.pdf", "receipt.jpg"), shown());
    }

    @Test
    public void pickedFilesPassTheJobChecks() throws Exception {
        ScreenFileSourceSelect sources = openSources();
        File thumb = image(docs(), "thumb.png", Bitmap.CompressFormat.PNG, 200, 150);
        // gone.pdf is never written, so reading it fails. thumb.png is picked twice, to test both
        // the small-image and the duplicate checks.
        File[] picks = { new File(docs(), "gone.pdf"), thumb, thumb };
        for (File file : picks) {
            sources.findViewById(R.id.moreFilesButton).performClick();
            shadowOf(sources).receiveResult(shadowOf(sources).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(content(file)));
            if (file == picks[0]) {
                // An unreadable file gives a toast and no dialog, and it adds nothing.
                assertTrue(AppTesting.waitFor(() -> "unable to read file".equals(ShadowToast.getTextOfLatestToast())));
                continue;
            }
            assertTrue(AppTesting.waitFor(() -> dialogText() != null));
            // A small image is added once the user agrees; a second copy is not.
            assertTrue(dialogText().contains(file == picks[1] ? "Small Image" : "Duplicate File"));
            // A 200 by 150 image triggers the Small Image question and is accepted with the
            // positive button. The second copy's Duplicate File question is declined, so the count
            // is 1 after each.
            clickDialogButton(file == picks[1] ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            assertEquals(1, files().size());
        }
        // Only the one accepted thumbnail is listed.
        assertEquals(List.of("thumb.png"), shown());
    }

    @Test
    public void cameraAndPhotosAddPictures() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        // Without an activity for ACTION_IMAGE_CAPTURE there would be no camera for the button to
        // start.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        ScreenFileSourceSelect sources = openSources();

        sources.findViewById(R.id.cameraButton).performClick();
        Intent capture = shadowOf(sources).getNextStartedActivity();
        // The app names where the camera must write. The test writes the JPEG bytes there itself,
        // as a camera app would, before reporting success.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = image(docs(), "shot.jpg", Bitmap.CompressFormat.JPEG, 1200, 900);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // The result carries no data, so the app must read the picture from the output Uri it
        // chose.
        shadowOf(sources).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(AppTesting.waitFor(() -> files().size() == 1));
        assertStored(files().get(0), shot, "jpg");
        // A camera picture has no file name of its own, and the app gives it one starting with
        // "Photo ".
        assertTrue(files().get(0).displayname.startsWith("Photo "));
        // A successful add closes the source screen.
        assertTrue(sources.isFinishing());

        sources = openSources();
        File photo = image(docs(), "IMG_0001.jpg", Bitmap.CompressFormat.JPEG, 1000, 1000);
        sources.findViewById(R.id.photosButton).performClick();
        Intent photos = shadowOf(sources).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, photos.getAction());
        // Photos are picked with ACTION_PICK on the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photos.getData());
        shadowOf(sources).receiveResult(photos, Activity.RESULT_OK, new Intent().setData(content(photo)));
        assertTrue(AppTesting.waitFor(() -> files().size() == 2));
        assertStored(files().get(1), photo, "jpg");
        assertEquals(2, shown().size());
    }

    @Test
    public void coverPageAppIsOfferedFromTheStoreThenItsCoverPageAndSenderAreTaken() throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The test waits for the price list before opening the source screen.
        assertTrue(AppTesting.waitFor(() -> !FaxApp.getInstance().getPriceList().isEmpty()));
        // A saved sender that differs from the one in FaxCover's result makes the app ask later.
        FaxApp.getInstance().usernamePref.updateString("Ada Lovelace");
        FaxApp.getInstance().fromFaxPref.updateString("+14157360123");
        ActivityController<ScreenFileSourceSelect> controller =
                Robolectric.buildActivity(ScreenFileSourceSelect.class).setup();
        ScreenFileSourceSelect sources = controller.get();

        // Not installed: the install prompt leads to the store.
        sources.findViewById(R.id.faxCoverButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("Install FaxCover"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The prompt's positive button opens the store page for the companion.
        assertEquals("market://details?id=com.alsaro.faxcover.pro", shadowOf(sources).getNextStartedActivity().getDataString());

        // Back from the store with FaxCover installed, its picker opens by itself.
        installCompanion("com.alsaro.faxcover.pro");
        // Pausing and resuming stands for coming back from the store; on resume the source screen
        // starts the now-installed picker without another tap.
        controller.pause().resume();
        Intent chooser = shadowOf(sources).getNextStartedActivity();
        // The chooser targets the companion's package, which installCompanion made resolvable.
        assertEquals("com.alsaro.faxcover.pro", chooser.getPackage());

        File cover = pdf(docs(), "cover.pdf");
        // The extras mark the file as a cover page and carry sender and recipient details
        // alongside the PDF.
        Intent result = new Intent().setData(content(cover))
                .putExtra("FaxFileCoverpage", true)
                .putExtra("FaxFileSenderName", "Grace Hopper")
                .putExtra("FaxFileSenderFax", "(212) 736-5000")
                .putExtra("FaxFileRecipientName", "Bob Smith")
                .putExtra("FaxFileRecipientFax", "(415) 736-0199");
        shadowOf(sources).receiveResult(chooser, Activity.RESULT_OK, result);
        // Two senders: the one saved and the one FaxCover offers; the user takes FaxCover's.
        assertTrue(dialogText().contains("Please select your sender name and phone."));
        // The positive button takes FaxCover's sender over the saved one.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppTesting.waitFor(() -> files().size() == 1));
        FaxableJob job = FaxApp.getInstance().currentFaxJob.getJob();
        assertStored(job.fileList.get(0), cover, "pdf");
        assertTrue(job.fileList.get(0).iscoverpage);
        assertEquals("Grace Hopper", job.senderName);
        // Numbers are normalized: the sender "(212) 736-5000" is kept as the 10 digits 2127365000.
        // The recipient "(415) 736-0199" becomes +14157360199, with the +1 country code added.
        assertEquals("2127365000", job.senderPhone);
        assertEquals("+14157360199", job.recipientList.get(0).phone);
        assertEquals(List.of("cover.pdf"), shown());
    }

    @Test
    public void scanningAndReceivingAppsHandTheirFilesOver() throws Exception {
        ScreenFileSourceSelect sources = openSources();
        sources.findViewById(R.id.faxReceiveButton).performClick();
        // An uninstalled receive app goes straight to the store, with no prompt, unlike the cover
        // page button.
        assertEquals("market://details?id=com.alsaro.faxreceive", shadowOf(sources).getNextStartedActivity().getDataString());
        // The scan button stays disabled until its companion is installed.
        assertFalse(sources.findViewById(R.id.simpleScanButton).isEnabled());

        installCompanion("com.alsaro.faxreceive");
        installCompanion("com.alsaro.simplescan");
        // The source screen is reopened so it sees the newly installed companions.
        sources = openSources();
        File received = pdf(docs(), "received.pdf");
        sources.findViewById(R.id.faxReceiveButton).performClick();
        Intent receive = shadowOf(sources).getNextStartedActivity();
        assertEquals("com.alsaro.faxreceive", receive.getPackage());
        shadowOf(sources).receiveResult(receive, Activity.RESULT_OK, new Intent().setData(content(received)));
        assertTrue(AppTesting.waitFor(() -> files().size() == 1));
        assertStored(files().get(0), received, "pdf");

        // The scanner may hand back several pages; they reach the fax setup screen as a share.
        File page1 = image(docs(), "page1.png", Bitmap.CompressFormat.PNG, 1000, 1300);
        File page2 = image(docs(), "page2.jpg", Bitmap.CompressFormat.JPEG, 1000, 1400);
        sources = openSources();
        assertTrue(sources.findViewById(R.id.simpleScanButton).isEnabled());
        sources.findViewById(R.id.simpleScanButton).performClick();
        Intent scan = shadowOf(sources).getNextStartedActivity();
        assertEquals("com.alsaro.simplescan", scan.getPackage());
        // Several scanned pages come back as ClipData items rather than a single data Uri.
        ClipData pages = ClipData.newRawUri("scan", content(page1));
        pages.addItem(new ClipData.Item(content(page2)));
        Intent scanned = new Intent();
        scanned.setClipData(pages);
        shadowOf(sources).receiveResult(scan, Activity.RESULT_OK, scanned);
        // The source screen forwards the pages as a new intent that resolves to the fax setup
        // screen. The test delivers it by hand, as the system would to the running screen.
        Intent share = shadowOf(sources).getNextStartedActivity();
        assertEquals(ScreenFaxSetup.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        setup.onNewIntent(share);
        // The two pages join the PDF already in the job, making three.
        assertTrue(AppTesting.waitFor(() -> files().size() == 3));
        assertStored(files().get(1), page1, "png");
        assertStored(files().get(2), page2, "jpg");
        assertEquals(List.of("received.pdf", "page1.png", "page2.jpg"), shown());
    }

    /** Picks name in a cloud picker stand-in reading the folder the property names. */
    private ScreenFileSourceSelect pickFromCloud(int button, String property, Class<? extends Activity> pickerClass, String name) throws Exception {
        // The cloud picker class reads its folder from this system property, so it lists the files
        // in docs().
        System.setProperty(property, docs().getPath());
        ScreenFileSourceSelect sources = openSources();
        sources.findViewById(button).performClick();
        Intent open = shadowOf(sources).getNextStartedActivity();
        // The button opens the picker activity directly rather than through a chooser.
        assertEquals(pickerClass.getName(), open.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(pickerClass, open).setup().get();
        shadowOf(sources).receiveResult(open, Activity.RESULT_OK, pick(picker, name));
        return sources;
    }

    @Test
    public void boxFileIsDownloadedIntoTheJob() throws Exception {
        File pdf = pdf(docs(), "contract.pdf");
        ScreenFileSourceSelect sources = pickFromCloud(R.id.boxButton, "box.stub.folder",
                BoxBrowseFileActivity.class, "contract.pdf");
        // The download is done later than one idle, hence the wait before checking the job.
        assertTrue(AppTesting.waitFor(() -> files().size() == 1));
        assertStored(files().get(0), pdf, "pdf");
        // A successful cloud add closes the source screen.
        assertTrue(sources.isFinishing());
        assertEquals(List.of("contract.pdf"), shown());
    }

    @Test
    public void dropboxFileIsLoadedIntoTheJob() throws Exception {
        File png = image(docs(), "chart.png", Bitmap.CompressFormat.PNG, 1000, 800);
        ScreenFileSourceSelect sources = pickFromCloud(R.id.dropboxButton, "dropbox.stub.folder",
                DbxChooserActivity.class, "chart.png");
        assertTrue(AppTesting.waitFor(() -> files().size() == 1));
        assertStored(files().get(0), png, "png");
        assertTrue(sources.isFinishing());
        assertEquals(List.of("chart.png"), shown());
    }

    @Test
    public void oneDriveFileIsDownloadedIntoTheJob() throws Exception {
        File jpg = image(docs(), "form.jpg", Bitmap.CompressFormat.JPEG, 1000, 800);
        ScreenFileSourceSelect sources = pickFromCloud(R.id.onedriveButton, "onedrive.stub.folder",
                OneDrivePickerActivity.class, "form.jpg");
        assertTrue(AppTesting.waitFor(() -> files().size() == 1));
        assertStored(files().get(0), jpg, "jpg");
        assertTrue(sources.isFinishing());
        assertEquals(List.of("form.jpg"), shown());

        // A download that fails (the file went away) closes its dialog and the screen.
        File gone = image(docs(), "gone.jpg", Bitmap.CompressFormat.JPEG, 100, 100);
        ScreenFileSourceSelect again = openSources();
        again.findViewById(R.id.onedriveButton).performClick();
        Intent open = shadowOf(again).getNextStartedActivity();
        Intent picked = pick(Robolectric.buildActivity(OneDrivePickerActivity.class, open).setup().get(), "gone.jpg");
        // The file is deleted after picking but before the result is delivered, so the download
        // that follows fails.
        assertTrue(gone.delete());
        shadowOf(again).receiveResult(open, Activity.RESULT_OK, picked);
        // The failed download still closes the source screen.
        assertTrue(AppTesting.waitFor(again::isFinishing));
        // Nothing is added for the failed download; the job keeps only the earlier form.jpg.
        assertEquals(1, files().size());
    }

    /** The documents another app offers: files in the test's folder, by name. */
    public static class Documents extends ContentProvider {
        private File file(Uri uri) {
            // Maps a Uri to docs() by its last segment, the same folder the test writes into.
            return new File(new File(getContext().getFilesDir(), "docs"), uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A missing file throws FileNotFoundException here, which is how gone.pdf becomes
            // unreadable to the app.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Whatever projection is asked for, the provider returns one row holding only the
            // display name, taken from the Uri.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * No MIME type is reported, so the app cannot learn a file's type from the provider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The host has no PDF engine: a PDF's pages are its page objects. */
    @Implements(PdfRenderer.class)
    public static class PdfPages {
        /**
         * The page count found by the constructor, returned by getPageCount.
         */
        private int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            String text;
            // ISO-8859-1 maps every byte to one char, so the markers are found in any bytes,
            // binary or not.
            try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
                text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            // A file that does not start with the PDF header is rejected, as a broken PDF would
            // be.
            if (!text.startsWith("%PDF-")) throw new IOException("not a PDF");
            // With a limit of -1, split keeps trailing empty parts, so the number of parts minus
            // one equals the number of matches. For example, the file from pdf() has one match
            // ("/Type/Page/Parent"), giving 2 parts and 1 page; a file with no match gives 1 part
            // and 0 pages.
            pages = text.split("/Type/Page\\b", -1).length - 1;
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected void close() {
        }
    }
}
