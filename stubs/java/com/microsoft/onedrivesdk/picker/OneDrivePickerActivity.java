// Stand-in for the OneDrive picker's picking screen (part of the OneDrive picker SDK, which is not
// available here): lists the files of the folder Picker.startPicking names and returns the tapped
// one's path in the result, which Picker.getPickerResult reads.
package com.microsoft.onedrivesdk.picker;

import android.content.Intent;

import java.io.File;

import standin.LocalFolderPickerActivity;

public class OneDrivePickerActivity extends LocalFolderPickerActivity {
    @Override
    protected Intent resultFor(File file) {
        return new Intent().putExtra(Picker.EXTRA_FILE, file.getPath());
    }
}
