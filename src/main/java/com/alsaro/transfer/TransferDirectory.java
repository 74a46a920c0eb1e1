package com.alsaro.transfer;

import android.content.Context;

import com.alsaro.BaseApplication;

import java.io.File;

public class TransferDirectory {

    public static File getTransferDir() {
        // getDir creates the directory if it does not exist.
        return BaseApplication.getInstance().getDir("remotefiles_transfer", Context.MODE_PRIVATE);
    }

    /**
     * The name is resolved relative to the transfer directory.
     */
    public static File getTransferFile(String fileName) {
        return new File(getTransferDir(), fileName);
    }
}
