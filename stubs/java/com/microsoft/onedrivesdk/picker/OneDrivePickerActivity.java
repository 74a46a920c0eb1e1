// Stand-in for the OneDrive picker's picking screen (part of the OneDrive picker SDK, which is not
// available here): lists the files of the folder Picker.startPicking names and returns the tapped
// one's path in the result, which Picker.getPickerResult reads.
package com.microsoft.onedrivesdk.picker;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class OneDrivePickerActivity extends ListActivity {
    private File[] files = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String folder = getIntent().getStringExtra(Picker.EXTRA_FOLDER);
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
        setResult(RESULT_OK, new Intent().putExtra(Picker.EXTRA_FILE, files[position].getPath()));
        finish();
    }
}
