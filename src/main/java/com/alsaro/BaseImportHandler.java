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
     * Null means nothing was imported; returns false so the caller keeps the activity open.
     */
    protected boolean handleSelectedFile(@Nullable SetupFile setupFile) {
        if(setupFile == null) return false;

        FaxApp.getInstance().currentFaxJob.addFile(
            FaxApp.getInstance().currentFaxJob.getFileFactory().createFile(setupFile)
        );

        return true;
    }

}
