// Stand-in for the OneDrive picker SDK class com.microsoft.onedrivesdk.picker.Picker (the SDK is
// not available here). startPicking opens OneDrivePickerActivity over a local folder named by the
// system property onedrive.stub.folder; getPickerResult hands the chosen file back as a download
// link, an http URL on 127.0.0.1 served once by a small loopback server, since callers download
// it with HttpURLConnection. Only the members the app uses.
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Picker {
    /** The request code the picker's own results come back under. */
    private static final int REQUEST_CODE = 0xF0D;
    static final String EXTRA_FOLDER = standin.LocalFolderPickerActivity.EXTRA_FOLDER;
    static final String EXTRA_FILE = "file";

    private final String appId;

    private Picker(String appId) {
        this.appId = appId;
    }

    public static Picker createPicker(String appId) {
        return new Picker(appId);
    }

    public void startPicking(Activity activity, LinkType linkType) {
        Intent intent = new Intent(activity, OneDrivePickerActivity.class);
        intent.putExtra(EXTRA_FOLDER, System.getProperty("onedrive.stub.folder"));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Null when the result is not the picker's or nothing was picked. */
    public IPickerResult getPickerResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        final File file = new File(data.getStringExtra(EXTRA_FILE));
        final Uri link;
        try {
            link = serveOnce(file);
        } catch (IOException e) {
            return null;
        }
        return new IPickerResult() {
            @Override
            public Uri getLink() {
                return link;
            }

            @Override
            public String getName() {
                return file.getName();
            }
        };
    }

    /** Serves the file to the first request on a free loopback port; gives up after a minute. */
    private static Uri serveOnce(final File file) throws IOException {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(60_000);
        new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept(); InputStream in = new FileInputStream(file)) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                String line;
                while ((line = request.readLine()) != null && !line.isEmpty()) {
                    // skip the request line and headers
                }
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.flush();
            } catch (IOException ignored) {
                // the caller sees the failed download
            }
        }).start();
        return Uri.parse("http://127.0.0.1:" + server.getLocalPort() + "/" + Uri.encode(file.getName()));
    }
}
