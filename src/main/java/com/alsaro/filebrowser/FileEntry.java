/*
 * Holds one browser list row: a File plus flags for folder and whether it can be chosen.
 */
package com.alsaro.filebrowser;

import java.io.File;

public class FileEntry {
    public File file;
    public boolean isFolder;
    public boolean isSelectable;

    FileEntry(File f, boolean isFolder, boolean isSelectable) {
        this.file = f;
        this.isFolder = isFolder;
        this.isSelectable = isSelectable;
    }
}
