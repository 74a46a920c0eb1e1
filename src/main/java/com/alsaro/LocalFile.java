/*
 * Imports a file or stream into the outbound directory, naming the stored copy by its content
 * hash, and keeps only the hash, size and a timestamp. findByHash rebuilds such a record from a
 * file already stored there. getFile works out the path from the hash on every call, and readBytes
 * reads a byte range through that path.
 */
package com.alsaro;

import com.alsaro.faxfile.FileItem;
import com.alsaro.transfer.FileHasher;
import com.alsaro.util.AppUtil;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

public class LocalFile implements Serializable {
    @SerializedName("hashid") final String hashid;
    @SerializedName("filesize") final long filesize;
    @SerializedName("created") final Date created;

    private LocalFile(String hashid, long filesize, Date created) {
        this.hashid = hashid;
        this.filesize = filesize;
        this.created = created;
    }

    public static LocalFile importFile(File file) throws IOException, NoSuchAlgorithmException {
        String hashid = FileHasher.fileHash(file);
        // The same content gives the same hash, so importing a duplicate targets the same stored
        // file.
        File newFile = new File(FaxApp.getInstance().getOutboundDir(), hashid);
        AppUtil.copyFile(file, newFile);

        AppLogger.logDebug(FileItem.class, "new local file " + newFile.getName() + " (" + newFile.length() + " bytes)");
        return new LocalFile(hashid, newFile.length(), new Date());
    }

    public static LocalFile importStream(InputStream is) throws IOException, NoSuchAlgorithmException {
        // The stream is first written under a random name because the hash, and so the final name,
        // is known only once all the content is on disk.
        File tmpFile = new File(FaxApp.getInstance().getIncomingDir(), UUID.randomUUID().toString());
        AppUtil.writeStreamToFile(is, tmpFile);

        String hashid = FileHasher.fileHash(tmpFile);
        File newFile = new File(FaxApp.getInstance().getOutboundDir(), hashid);
        // If the rename fails, the temporary file is copied to the hashed name and then deleted.
        if (!tmpFile.renameTo(newFile)) {
            AppUtil.copyFile(tmpFile, newFile);
            tmpFile.delete();
        }


        AppLogger.logDebug(FileItem.class, "new local file " + newFile.getName() + " (" + newFile.length() + " bytes)");
        return new LocalFile(hashid, newFile.length(), new Date());
    }

    public static LocalFile findByHash(String hashid) {
        File file = new File(FaxApp.getInstance().getOutboundDir(), hashid);
        if (!file.exists()) { return null; }
        // The stored file's last-modified time stands in for the import time here.
        return new LocalFile(hashid, file.length(), new Date(file.lastModified()));
    }

    public File getFile() {
        return new File(FaxApp.getInstance().getOutboundDir(), hashid);
    }

    public byte[] readBytes(long offset, long len) {
        try (InputStream is = new FileInputStream(getFile())) {
            if (offset > 0) {
                // skip may move fewer bytes than asked, for example near the end of the file; this
                // case returns null.
                long skipped = is.skip(offset);
                if (skipped != offset) { return null; }
            }
            byte[] buf = new byte[(int) len];
            // A single read may return less than len: asking for 4096 bytes with 1000 left gives
            // 1000 bytes, which are copied into a trimmed array below.
            int bytesread = is.read(buf);

            // read returns -1 at end of file, so an offset at or past the end gives null.
            if (bytesread <= 0) {
                AppLogger.logError(this, "Read failed for " + getFile().getPath() + " at " + offset, null);
                return null;
            }

            if (bytesread < len) {
                AppLogger.logError(this, "Read less than requested amount ("+bytesread+" vs "+len+")", null);

                byte[] trimmed = new byte[bytesread];
                System.arraycopy(buf, 0, trimmed, 0, bytesread);
                return trimmed;
            }

            return buf;
        } catch (IOException ex) {
            AppLogger.logError(this, "Failed to read file: " + getFile().getPath(), ex);
            return null;
        }
    }
}
