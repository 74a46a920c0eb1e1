package com.alsaro.transfer;

import com.alsaro.BaseApplication;

import java.io.File;

public class TransferDirectory {

    public static File getTransferDir() {
        // Mode 0 is Context.MODE_PRIVATE; getDir creates the directory if it does not exist.
        return BaseApplication.getInstance().getDir("remotefiles_transfer", 0);
    }

    /**
     * The name is resolved relative to the transfer directory.
     */
    public static File getTransferFile(String fileName) {
        return new File(getTransferDir(), fileName);
    }
}
