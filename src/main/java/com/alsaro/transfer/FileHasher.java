/*
 * Computes a short text fingerprint of a file's contents. The file is streamed into a SHA-512
 * digest, the digest is written in base 62, and only the last characters are kept, 30 of them for
 * fileHash. Any exception, checked IOException included, is rethrown as is through sneakyThrow
 * without being declared.
 */
package com.alsaro.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileHasher {

    public static String fileHash(File file) {
        return truncatedFileHash(file, 30);
    }

    public static String truncatedFileHash(File file, int maxDigits) {
        try {
            String hashString = toBase62(digestFile(file, MessageDigest.getInstance("SHA-512")));
            // Keeps the trailing maxDigits characters; a shorter string is returned whole.
            return (hashString.length() <= maxDigits) ? hashString : hashString.substring(hashString.length() - maxDigits);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static String toBase62(byte[] bytes) {
        // Signum 1 reads the bytes as a non-negative number. Digits come out least significant
        // first and are inserted at the front, so 62 gives "ba".
        BigInteger remaining = new BigInteger(1, bytes);
        BigInteger base = BigInteger.valueOf(62);
        StringBuilder sb = new StringBuilder();
        while (remaining.compareTo(BigInteger.ZERO) > 0) {
            int digit = remaining.mod(base).intValue();
            remaining = remaining.divide(base);
            sb.insert(0, ("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").charAt(digit));
        }
        return sb.toString();
    }

    public static byte[] digestFile(File file, MessageDigest md) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte dataBytes[] = new byte[1024];
            int nread;

            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
        }

        return md.digest();
    }

    /**
     * The cast to a type variable lets a checked exception leave without a throws clause, and the
     * declared return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
