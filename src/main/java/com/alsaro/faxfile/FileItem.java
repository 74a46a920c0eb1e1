/*
 * Serializable record of a file's id, path, display name and size, with a fixed serialVersionUID.
 */
package com.alsaro.faxfile;

import java.io.File;
import java.io.Serializable;

public class FileItem implements Serializable {

    private static final long serialVersionUID = 1;

    public int id;
    private File filepath;
    private String displayname;
    private long filesize;
}
