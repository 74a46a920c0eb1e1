package com.alsaro.util;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Works around the weak seeding of the OpenSSL PRNG that SecureRandom uses on Android 4.1 to 4.3
 * (API 16 to 18): the PRNG is seeded from /dev/urandom and process-specific data. Other versions
 * need nothing, so apply() leaves them alone.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    public static void apply() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        try {
            // This reflects on the platform's internal NativeCrypto class; a missing class or
            // method lands in the catch.
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed());
            int bytesRead = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, "/dev/urandom", 1024);
            // A short read from /dev/urandom means the seeding did not take, so it counts as a
            // failure.
            if (bytesRead != 1024) {
                throw new IOException("Unexpected number of bytes read from /dev/urandom: " + bytesRead);
            }
        } catch (Exception e) {
            // Failing loudly instead of going on keeps the app from running with an unseeded
            // generator.
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }

    /**
     * Mixes time, process ids and device strings; this adds to the urandom bytes and does not
     * replace them.
     */
    private static byte[] seed() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeLong(System.nanoTime());
        out.writeInt(Process.myPid());
        out.writeInt(Process.myUid());
        out.writeUTF(Build.FINGERPRINT + "|" + Build.SERIAL);
        out.close();
        return bytes.toByteArray();
    }
}
