// Stand-in for the Dropbox Chooser's picking screen (part of the Dropbox Chooser SDK, which is not
// available here): lists the files of the folder DbxChooser.launch names and returns the tapped one
// as a direct link (file: Uri) in the result, which DbxChooser.Result reads.
package com.dropbox.chooser.android;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class DbxChooserActivity extends ListActivity {
    private File[] files = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String folder = getIntent().getStringExtra(DbxChooser.EXTRA_FOLDER);
        File[] found = folder == null ? null : new File(folder).listFiles(File::isFile);
        if (found != null) {
            files = found;
            Arrays.sort(files);
        }
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(DbxChooser.EXTRA_LINK, Uri.fromFile(files[position])));
        finish();
    }
}
