/*
 * Plain JUnit tests of FileHasher's base-62 encoding and of its content ids, using files in a
 * TemporaryFolder.
 */
package com.alsaro.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHasherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void base62IsBigEndianWithLeadingZerosDropped() {
        // The bytes 0x01 0x00 read big-endian are 256, which is 4 times 62 plus 8, so two digits.
        // A leading zero byte leaves the value and digits unchanged. A value of zero gives an
        // empty string.
        assertEquals("ei", FileHasher.toBase62(new byte[] {0x01, 0x00}));
        assertEquals("ei", FileHasher.toBase62(new byte[] {0x00, 0x01, 0x00}));
        assertEquals("", FileHasher.toBase62(new byte[] {0x00}));
    }

    @Test
    public void contentIdIsTheRightmostDigitsOfTheContentsDigest() throws Exception {
        File a = folder.newFile("a.pdf");
        File b = folder.newFile("b.pdf");
        File c = folder.newFile("c.pdf");
        Files.write(a.toPath(), "%PDF-1.4 page".getBytes(StandardCharsets.US_ASCII));
        Files.write(b.toPath(), "%PDF-1.4 page".getBytes(StandardCharsets.US_ASCII));
        Files.write(c.toPath(), "%PDF-1.4 other".getBytes(StandardCharsets.US_ASCII));

        // The default id is 30 characters. Equal contents give equal ids whatever the file name,
        // and different contents give a different id.
        String id = FileHasher.fileHash(a);
        assertEquals(30, id.length());
        assertEquals(id, FileHasher.fileHash(b));
        assertNotEquals(id, FileHasher.fileHash(c));
        // Asking for 40 digits gives an id whose last 30 are the default id, so ids are cut from
        // the right end of the digits.
        String longer = FileHasher.truncatedFileHash(a, 40);
        assertTrue(longer.endsWith(id));
    }
}
