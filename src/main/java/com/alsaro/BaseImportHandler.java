package com.alsaro;

import androidx.annotation.Nullable;

abstract class BaseImportHandler {
    protected final BaseActivity activity;
    protected final int requestCode;

    public BaseImportHandler(BaseActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * Null, or a file the job refused or still asks about, returns false so the caller keeps the
     * activity open.
     */
    protected boolean handleSelectedFile(@Nullable FaxableFile setupFile) {
        if(setupFile == null) return false;

        return activity.importFaxFile(setupFile);
    }

}
