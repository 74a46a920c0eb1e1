/*
 * Keeps files in the outbound directory under their content hash and records each file's size.
 * fromStream and fromFile put content there; fromHash looks up a file that is already stored.
 * getFile and readBytes reach the data through hashId. Identical content maps to the same name, so
 * adding it twice reuses one path.
 */
package com.alsaro;

import com.alsaro.transfer.FileHasher;
import com.alsaro.faxfile.FileItem;
import com.alsaro.util.AppUtil;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

public class StoredFile {

    /**
     * The JSON names are "hashid" and "filesize".
     */
    @SerializedName("hashid") final String hashId;
    @SerializedName("filesize") final long fileSize;

    private StoredFile(String hash, long size, Date dateAdded) {
        hashId = hash;
        fileSize = size;
    }

    public static StoredFile fromStream(InputStream in) {
        // The stream goes to a temporary file first because the hash is known only after all the
        // bytes are written.
        final File tempFile = new File(FaxApp.getInstance().getIncomingDir(), UUID.randomUUID().toString());
        AppUtil.writeStreamToFile(in, tempFile);

        String hash = FileHasher.fileHash(tempFile);
        File saveFile = new File(FaxApp.getInstance().getOutboundDir(), hash);
        // renameTo can fail, for example across file systems. The fallback copies the file and
        // deletes the temporary one.
        if (!tempFile.renameTo(saveFile)) {
            // rename to new location failed, fall back to copying
            AppUtil.copyFile(tempFile, saveFile);
            tempFile.delete();
        }

        AppLogger.logInfo(FileItem.class,"new local file " + saveFile.getName() + " (" + saveFile.length() + " bytes)");

        return new StoredFile(hash, saveFile.length(), new Date());
    }

    public static StoredFile fromFile(File existing) {
        String hash = FileHasher.fileHash(existing);
        File copyLocation = new File(FaxApp.getInstance().getOutboundDir(), hash);
        AppUtil.copyFile(existing, copyLocation);

        AppLogger.logInfo(FileItem.class,"new local file " + copyLocation.getName() + " (" + copyLocation.length() + " bytes)");

        return new StoredFile(hash, copyLocation.length(), new Date());
    }

    public static StoredFile fromHash(String hash) {
        File existing = new File(FaxApp.getInstance().getOutboundDir(), hash);
        // Returns null when no file with that hash is stored.
        if (!existing.exists()) {
            return null;
        }
        return new StoredFile(hash, existing.length(), new Date(existing.lastModified()));
    }

    public File getFile() {
        return new File(FaxApp.getInstance().getOutboundDir(), hashId);
    }

    /**
     * Returns up to readSize bytes starting at offset. It returns null when the skip falls short,
     * when the read returns nothing, or on an I/O error. A single read call is made, so fewer
     * bytes may come back, and a short read returns a trimmed copy. For example, a 10,000-byte
     * file at offset 8192 with readSize 4096 gives at most 1808 bytes. readSize is cast to int, so
     * it must fit in an int.
     */
    public byte[] readBytes(long offset, long readSize) {
        try (final InputStream fileInput = new FileInputStream(getFile())) {
            if (offset > 0) {
                long skipped = fileInput.skip(offset);
                if (skipped != offset) {
                    return null;
                }
            }

            byte[] buffer = new byte[(int) readSize];
            int numRead = fileInput.read(buffer);
            if (numRead <= 0) {
                // zero bytes or EOF found?
                AppLogger.logErrorOnce(this, "Read failed for " + getFile().getPath() + " at " + offset, null);
            } else if (numRead < readSize) {
                // short read?
                AppLogger.logErrorOnce(this, "Read less than requested amount (" + numRead + " vs " + readSize + ")", null);
                byte[] result = new byte[numRead];
                System.arraycopy(buffer, 0, result, 0, numRead);
                return result;
            } else {
                return buffer; // expected size
            }
        } catch (IOException ex) {
            AppLogger.logErrorOnce(this, "Failed to read file: " + getFile().getPath(), ex);
        }
        return null;
    }
}
