// Stand-in for the Box Android Content SDK class com.box.androidsdk.content.models.BoxDownload (the
// SDK is not available here): the result of a download request. Only the members the app uses.
package com.box.androidsdk.content.models;

import java.io.File;

public class BoxDownload {
    private final File outputFile;
    private final String fileName;

    public BoxDownload(File outputFile, String fileName) {
        this.outputFile = outputFile;
        this.fileName = fileName;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public String getFileName() {
        return fileName;
    }
}
