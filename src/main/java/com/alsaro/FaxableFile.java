/*
 * Turns a file reached by a URI, a path or a stream into an immutable, serializable description of
 * a fax attachment. It copies the data into a LocalFile, detects the type from the display name
 * and the leading bytes, reads image bounds, and checks that a PDF opens with pages. loadFromUri
 * hands work to BackgroundTask and loadByScheme dispatches on the URI scheme. Each loader builds
 * the object through buildFaxableFile, and notifyCallback posts the result, or null on failure,
 * via MainThreadTask.runOnMainThread. Later states come from withProgress and withStatusMessage,
 * which copy the remaining fields and keep the same setupid.
 */
package com.alsaro;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.alsaro.faxfile.FileItem;
import com.alsaro.util.AppUtil;
import com.alsaro.util.BackgroundTask;
import com.alsaro.util.MainThreadTask;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipFile;

public class FaxableFile implements Serializable {
    /**
     * Maps each detectable type name to the byte sequence its file is expected to contain.
     * matchSignature compares these values against header bytes mapped to 0..255. Because it is a
     * HashMap, detectType visits the entries in no defined order.
     */
    private static final HashMap<String,int[]> signatures = new HashMap<>();
    static {
        signatures.put("doc", AppUtil.parseHexList("D0 CF 11 E0 A1 B1 1A E1"));
        signatures.put("docx", AppUtil.parseHexList("50 4B 03 04 14"));
        signatures.put("jpg", AppUtil.parseHexList("FF D8 FF"));
        signatures.put("pdf", AppUtil.parseHexList("25 50 44 46"));
        signatures.put("png", AppUtil.parseHexList("89 50 4E 47 0D 0A 1A 0A"));
    }

    /**
     * A fresh random UUID is made for each file built from data, and the copy constructor keeps
     * it. Because equals compares it, two files built separately from the same bytes are not
     * equal.
     */
    final @SerializedName("setupid") String setupid;
    /**
     * Taken from the LocalFile, and the sole input to hashCode.
     */
    final @SerializedName("hashid") String hashid;
    final @SerializedName("displayname") String displayname;
    final @SerializedName("filesize") long filesize;
    final @SerializedName("filetype") String filetype; // type of file, "pdf, jpg, png, doc, docx, unknown"
    /**
     * Zero for every type but jpg and png, since decodeBounds only reads bounds for those two.
     */
    final @SerializedName("imagewidth") long imagewidth; // if image, width in pixels
    final @SerializedName("imageheight") long imageheight; // if image, height in pixels
    final @SerializedName("iscoverpage") boolean iscoverpage;
    /**
     * True when the local file is missing or the PDF check returned an error; isFaxable rejects
     * such files.
     */
    final @SerializedName("invalid") boolean invalid;
    /**
     * Null when built from data; set later through withProgress, and isReady tests it for "ready".
     */
    final @SerializedName("progress") String progress;
    final @SerializedName("pagecount") long pagecount;
    final @SerializedName("statusmsg") String statusmsg; // information for display

    /**
     * Detection, bounds and the PDF check all run before any field is set. A blank display name
     * becomes "New File" first, so detection by extension sees that replacement name.
     */
    private FaxableFile(LocalFile file, String displayName, boolean isCoverPage) {
        displayName = AppUtil.defaultIfBlank(displayName, "New File");
        String fileType = detectType(file, displayName);
        Rect imageSize = decodeBounds(file.getFile(), fileType);
        // Only pdf files are opened with PdfRenderer. Any message returned both sets invalid and
        // becomes statusmsg.
        Optional<String> pdfError = fileType.equals("pdf") ? checkPdf(file.getFile()) : Optional.empty();
        this.setupid = UUID.randomUUID().toString();
        this.hashid = file.hashid;
        this.displayname = displayName;
        this.filesize = file.filesize;
        this.filetype = fileType;
        this.imagewidth = imageSize.width();
        this.imageheight = imageSize.height();
        this.iscoverpage = isCoverPage;
        this.invalid = !file.getFile().exists() || pdfError.isPresent();
        this.progress = null;
        this.pagecount = 0;
        this.statusmsg = pdfError.orElse(null);
    }

    /**
     * Picks a type in three passes. First, a type whose extension ends the display name and whose
     * signature matches. Then a .jpeg name matched as jpg. Last, the first signature that matches
     * regardless of name; otherwise "unknown". For example, "scan.pdf" holding only the jpg
     * signature fails the first two passes and comes out "jpg" in the third.
     */
    private static String detectType(LocalFile file, String displayName) {
        File localFile = file.getFile();
        // A single read fills up to 1000 bytes and may return fewer; the rest of the array keeps
        // its initial zeros. A read failure is ignored, so matching proceeds on whatever was read.
        byte[] header = new byte[1000];
        try (InputStream input = new FileInputStream(localFile)) {
            //noinspection ResultOfMethodCallIgnored
            input.read(header);
        } catch (IOException e) {
            // ignore
        }
        String lowerDisplayName = displayName.toLowerCase(Locale.US);
        for (var entry : signatures.entrySet()) {
            if (lowerDisplayName.endsWith("." + entry.getKey())) {
                if (matchSignature(entry.getKey(), localFile, header, entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        if (lowerDisplayName.endsWith(".jpeg")) {
            if (matchSignature("jpg", localFile, header, signatures.get("jpg"))) {
                return "jpg";
            }
        }
        for (var entry : signatures.entrySet()) {
            if (matchSignature(entry.getKey(), localFile, header, entry.getValue())) {
                return entry.getKey();
            }
        }
        return "unknown";
    }

    /**
     * inJustDecodeBounds makes BitmapFactory fill outWidth and outHeight without allocating
     * pixels. Other types, and any exception, leave the 0x0 rectangle.
     */
    private static Rect decodeBounds(File file, String filetype) {
        Rect imageSize = new Rect(0,0,0,0);
        switch (filetype) {
            case "jpg", "png" -> {
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), opt);
                    imageSize = new Rect(0, 0, opt.outWidth, opt.outHeight);
                } catch (Exception ex) {
                    AppLogger.logError(FaxableFile.class, "Unable to decode file size", ex);
                }
            }
        }
        return imageSize;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean matchSignature(String fileType, File file, byte[] header, int[] magicbytes) {
        // A type with no entry in the map, looked up by name, can never match.
        if (magicbytes == null) {
            return false;
        }
        boolean match = false;
        // Non-pdf types test only offset 0, because the break below ends the loop after the first
        // pass. For pdf, offsets 0 through header.length - magicbytes.length - 1 are tried: with
        // the 1000-byte header and four signature bytes, that is 0..995.
        for (int i = 0; i < header.length - magicbytes.length; i++) {
            match = true;
            for (int j = 0; j < magicbytes.length; j++) {
                // Java bytes are signed, so this maps -128..127 onto 0..255. A byte of -1 becomes
                // (256 - 1) % 256 = 255, which equals the value parsed from FF.
                int headerbyte = (256 + header[i + j]) % 256;
                int magicbyte = magicbytes[j];
                if (headerbyte != magicbyte) {
                    match = false;
                    break;
                }
            }
            if (match) { // only a pdf signature is searched for past the start of the header
                break;
            }
            if (!"pdf".equals(fileType)) {
                break;
            }
        }
        if (!match) {
            return false;
        }
        if ("docx".equals(fileType)) {  // docx and xlsx both look like this
            // A zip that cannot be opened, or that has no entry starting with "word", is rejected
            // even though its leading bytes matched.
            try (ZipFile zip = new ZipFile(file)) {
                var entries = zip.entries();
                while (entries.hasMoreElements()) {
                    var element = entries.nextElement();
                    if (element.getName().startsWith("word")) { // we expect a docx to have a file that starts w/word
                        return true;
                    }
                }
                return false;
            } catch (Exception ex) {
                return false; // not a zip file
            }
        }
        return true;  // match, no other type checks needed
    }

    /**
     * Runs inside loadByScheme and prefers the provider's DATA column. A file: path is
     * re-dispatched through loadFromUri. A content: path is copied locally, falling back to
     * loadFromUri if the copy fails. Otherwise the original URI's content is copied. A blank
     * filename is first replaced by the provider's display name, which may itself be null.
     */
    private static void loadFromContentUri(Uri contenturi, String filename, boolean iscoverpage, FileCallback result) {
        ContentResolver resolver = AppApplication.getInstance().getContentResolver();
        if (AppUtil.isBlank(filename)) {
            filename = queryDisplayName(resolver, contenturi);
        }
        String dataPath = queryDataPath(resolver, contenturi);
        if (AppUtil.startsWithNonBlank(dataPath, "file:")) {
            AppLogger.logInfo(FaxableFile.class, "Source uri: " + contenturi + " filepath: " + dataPath);
            Uri u = Uri.parse(dataPath);
            if (u != null) {
                // Re-queues the work through BackgroundTask; the file scheme then goes to
                // loadFromPath.
                loadFromUri(u, filename, iscoverpage, result);
                return;
            }
        }
        if (AppUtil.startsWithNonBlank(dataPath, "content:")) {
            AppLogger.logInfo(FaxableFile.class, "Source uri: " + contenturi + " filepath: " + dataPath);
            Uri u = Uri.parse(dataPath);
            if (u != null) {
                LocalFile localfile = copyContentToLocal(resolver, u);
                if (localfile != null) {
                    notifyCallback(buildFaxableFile(localfile, filename, iscoverpage), result);
                    return;
                }
                loadFromUri(u, filename, iscoverpage, result);
                return;
            }
        }
        AppLogger.logInfo(FaxableFile.class, "Source uri: " + contenturi + ", filename: " + filename);
        LocalFile localfile = copyContentToLocal(resolver, contenturi);
        if (localfile != null) {
            notifyCallback(buildFaxableFile(localfile, filename, iscoverpage), result);
        } else {
            AppLogger.logError(FaxableFile.class, "Failed to copy source uri " + contenturi);
            notifyCallback(null, result);
        }
    }

    /**
     * A null path reports null. Otherwise the file is streamed into a LocalFile, and any
     * IOException or NoSuchAlgorithmException propagates to loadByScheme, which reports null.
     */
    private static void loadFromPath(String filepath, String filename, boolean iscoverpage, FileCallback result) throws IOException, NoSuchAlgorithmException {
        if (filepath == null) {
            notifyCallback(null, result);
        } else {
            if (AppUtil.isBlank(filename)) {
                filename = new File(filepath).getName();
            }
            LocalFile file = LocalFile.importStream(new FileInputStream(filepath));
            notifyCallback(buildFaxableFile(file, filename, iscoverpage), result);
        }
    }

    /**
     * Downloads into a file named by a random UUID under the incoming directory. When the download
     * completes, onDownloaded reports to the callback.
     */
    private static void loadFromHttp(Uri uri, String filename, boolean iscoverpage, FileCallback callback) throws IOException {
        var downloaded = new File(FaxApp.getInstance().getIncomingDir(), UUID.randomUUID().toString());
        var downloader = new Downloader();
        downloader.download(uri.toString(), downloaded.getPath(), (ok) -> onDownloaded(downloaded, filename, uri, iscoverpage, callback, ok));
    }

    /**
     * Runs on the caller's thread, unlike loadFromUri, and always marks the file as not a cover
     * page. Any failure is logged and reported as null.
     */
    public static void loadFromStream(InputStream inputStream, String filename, FileCallback callback) {
        try {
            LocalFile localfile = LocalFile.importStream(inputStream);
            notifyCallback(buildFaxableFile(localfile, filename, false), callback);
        } catch (Exception e) {
            AppLogger.logError(FaxableFile.class, "unable to get file data from stream for filename: " + filename, e);
            notifyCallback(null, callback);
        }
    }

    /**
     * The scheme dispatch is handed to BackgroundTask.runAsync. Every outcome reaches the callback through
     * notifyCallback.
     */
    public static void loadFromUri(Uri uri, String filename, boolean iscoverpage, FileCallback callback) {
        BackgroundTask.runAsync(() -> loadByScheme(uri, callback, filename, iscoverpage));
    }

    /**
     * Returns null when the resolver gives no stream or reading fails, so callers can try another
     * route. The try-with-resources closes the stream either way.
     */
    private static LocalFile copyContentToLocal(ContentResolver resolver, Uri uri) {
        try (var inputStream = resolver.openInputStream(uri)) {
            if (inputStream != null) {
                return LocalFile.importStream(inputStream);
            } else {
                AppLogger.logError(FaxableFile.class, "Unable to open content source: " + uri);
            }
        } catch (Exception e) {
            AppLogger.logError(FaxableFile.class, "Unable to create local file from content source", e);
        }
        return null;
    }

    /**
     * A recognized type is returned as built. For "unknown", the data is decoded as a bitmap and
     * re-encoded as PNG into a new LocalFile. That copy is returned only if detection now
     * recognizes it; otherwise, including when decoding fails, the original unknown file is
     * returned.
     */
    private static FaxableFile buildFaxableFile(LocalFile file, String filename, boolean iscoverpage) {
        FaxableFile faxableFile = new FaxableFile(file, filename, iscoverpage);
        if (!faxableFile.filetype.equals("unknown")) {
            return faxableFile;
        }
        // unknown types that decode as a bitmap are converted to png
        try {
            Bitmap imagebitmap = BitmapFactory.decodeFile(file.getFile().getAbsolutePath());
            if (imagebitmap != null) {
                var pngstream = new ByteArrayOutputStream();
                imagebitmap.compress(Bitmap.CompressFormat.PNG, 100, pngstream);
                ByteArrayInputStream imagestream = new ByteArrayInputStream(pngstream.toByteArray());
                LocalFile pngfile = LocalFile.importStream(imagestream);
                // The original filename is kept, so unless it already ends in .png, the type comes
                // from the signature pass of detectType.
                FaxableFile pngdata = new FaxableFile(pngfile, filename, iscoverpage);
                if (!pngdata.filetype.equals("unknown")) {
                    return pngdata;
                }
            }
        } catch (Exception e) {
            AppLogger.logError(FaxableFile.class, "failed to save converted bitmap to png: " + filename, e);
        }
        return faxableFile;
    }

    /**
     * Returns column 0 of the first row. A null cursor, no row, or any query exception gives null.
     */
    private static String queryDisplayName(ContentResolver resolver, Uri contenturi) {
        try (var cursor = resolver.query(contenturi, new String[] { MediaStore.Files.FileColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same pattern as queryDisplayName, but for the DATA column; any failure gives null.
     */
    private static String queryDataPath(ContentResolver resolver, Uri contenturi) {
        String[] projection = { MediaStore.Files.FileColumns.DATA };
        try (Cursor cursor = resolver.query(contenturi, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The file is opened read-only, and an empty result means at least one page. The returned text
     * becomes statusmsg and sets invalid: either the fixed no-pages message, or the exception
     * message with "INVALID FILE" when that message is blank.
     */
    private static Optional<String> checkPdf(File file) {
        try (var pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             var pdfRenderer = new PdfRenderer(pfd)) {
            if (pdfRenderer.getPageCount() > 0) {
                return Optional.empty();
            } else {
                return Optional.of("PDF has no pages");
            }
        } catch (Exception e) {
            AppLogger.logDebug(FaxableFile.class, "Unable to read pdf: " + e.getMessage());
            return Optional.of(AppUtil.defaultIfBlank(e.getMessage(), "INVALID FILE"));
        }
    }

    /**
     * A false ok is turned into an exception so it shares the catch that reports null. A blank
     * filename falls back to the URI's last path segment.
     */
    private static void onDownloaded(File downloaded, String filename, Uri uri, boolean iscoverpage, FileCallback callback, boolean ok) {
        try {
            if (!ok) {
                throw new RuntimeException();
            }
            LocalFile localfile = LocalFile.importFile(downloaded);
            filename = AppUtil.isBlank(filename) ? uri.getLastPathSegment() : filename;
            notifyCallback(buildFaxableFile(localfile, filename, iscoverpage), callback);
        } catch (Exception e) {
            // fall through
            notifyCallback(null, callback);
        }
    }

    /**
     * case null lets a scheme-less URI be reported, where a String switch would otherwise throw a
     * NullPointerException. Any exception thrown by a loader reaches the catch, which logs it and
     * reports null.
     */
    private static void loadByScheme(Uri uri, FileCallback callback, String filename, boolean iscoverpage) {
        try {
            switch (uri.getScheme()) {
                case null -> {
                    AppLogger.logInfo(FileItem.class, "unable to get file data from: " + uri);
                    notifyCallback(null, callback);
                }
                case "file" -> loadFromPath(uri.getPath(), filename, iscoverpage, callback);
                case "http" -> loadFromHttp(uri, filename, iscoverpage, callback);
                case "https" -> loadFromHttp(uri, filename, iscoverpage, callback);
                case "content" -> loadFromContentUri(uri, filename, iscoverpage, callback);
                default -> {
                    AppLogger.logInfo(FileItem.class, "unable to get file data from: " + uri);
                    notifyCallback(null, callback);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(FileItem.class, "unable to get file data", e);
            notifyCallback(null, callback);
        }
    }

    public interface FileCallback {
        void onResult(FaxableFile file);
    }

    private static void deliverFile(FileCallback callback, FaxableFile file) {
        callback.onResult(file);
    }

    /**
     * Every result, null included, is delivered through MainThreadTask.runOnMainThread and not
     * directly from the loader.
     */
    private static void notifyCallback(FaxableFile file, FileCallback callback) {
        MainThreadTask.runOnMainThread(() -> deliverFile(callback, file));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FaxableFile)) {
            return false;
        }
        FaxableFile to = (FaxableFile)other;
        // Compares all twelve fields, including setupid and progress, so two snapshots of one file
        // at different progress are not equal.
        return AppUtil.objectsEqual(setupid, to.setupid)
            && AppUtil.objectsEqual(hashid, to.hashid)
            && AppUtil.objectsEqual(displayname, to.displayname)
            && filesize == to.filesize
            && AppUtil.objectsEqual(filetype, to.filetype)
            && imagewidth == to.imagewidth
            && imageheight == to.imageheight
            && iscoverpage == to.iscoverpage
            && invalid == to.invalid
            && AppUtil.objectsEqual(progress, to.progress)
            && pagecount == to.pagecount
            && AppUtil.objectsEqual(statusmsg, to.statusmsg);
    }

    @Override
    public int hashCode() {
        // Only hashid is hashed. Objects equal under equals share hashid, so this stays
        // consistent, while snapshots of one file hash alike.
        return hashid.hashCode();
    }

    public boolean isFaxable() {
        // Needs a recognized type, a nonzero size, and a file that existed and passed the PDF
        // check when it was built.
        return !filetype.equals("unknown") && filesize > 0 && !invalid;
    }

    /**
     * Ready once the server reports the conversion of this file as "ready".
     */
    public boolean isReady() {
        return "ready".equals(progress);
    }

    public boolean isImage() {
        return switch (filetype) {
            case "jpg", "png" -> true;
            default -> false;
        };

    }

    public boolean isLowResolution() {
        return switch (filetype) {
            // Low when either side is under 300 pixels or the area is under 700,000. For example,
            // 800x800 gives 640,000 and is low, while 1000x800 gives 800,000 and is not. The long
            // fields keep the product from overflowing.
            case "jpg", "png" -> (imagewidth * imageheight < 700_000) || imagewidth < 300 || imageheight < 300;
            default -> false;
        };
    }

    @Override
    public String toString() {
        return "["+displayname+", "+filesize+", "+hashid+"]";
    }

    /**
     * The int pagecount widens to long, and the current statusmsg is kept.
     */
    public FaxableFile withProgress(String progress, int pagecount) {
        return new FaxableFile(this, progress, pagecount, this.statusmsg);
    }

    public FaxableFile withStatusMessage(String statusmessage) {
        return new FaxableFile(this, this.progress, this.pagecount, statusmessage);
    }

    /**
     * Keeps setupid, so the snapshot still finds the same thumbnail, which FaxableFileLayout looks
     * up by setupid.
     */
    private FaxableFile(FaxableFile file, String progress, long pagecount, String statusmsg) {
        this.setupid = file.setupid;
        this.hashid = file.hashid;
        this.displayname = file.displayname;
        this.filesize = file.filesize;
        this.filetype = file.filetype;
        this.imagewidth = file.imagewidth;
        this.imageheight = file.imageheight;
        this.iscoverpage = file.iscoverpage;
        this.invalid = file.invalid;
        this.progress = progress;
        this.pagecount = pagecount;
        this.statusmsg = statusmsg;
    }
}
