// Stand-in for the Box Android Content SDK class com.box.androidsdk.content.BoxApiFile (the SDK is
// not available here): file requests of a session. A download copies the file from the session's
// local folder (see BoxSession) to the target. Only the members the app uses.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BoxApiFile {
    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    public DownloadRequest getDownloadRequest(File target, String fileId) {
        return new DownloadRequest(new File(session.getLocalFolder(), fileId), target);
    }

    public static class DownloadRequest {
        private final File source;
        private final File target;

        DownloadRequest(File source, File target) {
            this.source = source;
            this.target = target;
        }

        /** Blocks until the copy is done. */
        public BoxDownload send() throws IOException {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return new BoxDownload(target, source.getName());
        }
    }
}
