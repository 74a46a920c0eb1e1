/*
 * Serializable record of one file in a sent fax job, filled from the FaxableFile chosen during
 * setup; filepages is not set here and stays 0.
 */
package com.alsaro;

import java.io.Serializable;

class FaxedFile implements Serializable {
    String
            filesort,
            filename,
            hashid;
    int
            filesize,
            filepages;


    String setupid;

    public FaxedFile(FaxableFile setupFile) {
        filesort = "" + setupFile.setupid;
        filename = setupFile.displayname;
        filesize = (int) setupFile.filesize;
        hashid = setupFile.hashid;
        setupid = "" + setupFile.setupid;
    }
}
