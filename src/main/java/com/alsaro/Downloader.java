package com.alsaro;

import com.alsaro.util.AppUtil;
import com.alsaro.util.BoolCallback;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL into a file on the calling thread (FaxableFile runs it on a background task) and
 * reports success; anything but HTTP 200 or a failed copy reports false.
 */
class Downloader {

    void download(String url, String path, BoolCallback callback) {
        boolean ok = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            // getResponseCode sends the request. HttpURLConnection follows redirects only within
            // the same protocol, so an http-to-https hop ends here as a non-200 code and reports
            // false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(path)) {
                    AppUtil.copyStream(input, output);
                }
                // Set only after both streams have closed without an exception, so a failed write
                // or close still reports false.
                ok = true;
            } else {
                AppLogger.logError(this, "download: server returned HTTP " + connection.getResponseCode() + " for " + url);
            }
        } catch (Exception ex) {
            AppLogger.logError(this, "download failed: " + url, ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs exactly once per call, after the connection is released, on the calling thread,
        // whatever the outcome.
        callback.onStateChanged(ok);
    }
}
