// Stand-in for the Dropbox Chooser's picking screen (part of the Dropbox Chooser SDK, which is not
// available here): lists the files of the folder DbxChooser.launch names and returns the tapped one
// as a direct link (file: Uri) in the result, which DbxChooser.Result reads.
package com.dropbox.chooser.android;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import standin.LocalFolderPickerActivity;

public class DbxChooserActivity extends LocalFolderPickerActivity {
    @Override
    protected Intent resultFor(File file) {
        return new Intent().putExtra(DbxChooser.EXTRA_LINK, Uri.fromFile(file));
    }
}
