// Part of the cloud pickers' stand-ins (Box browse, Dropbox Chooser, OneDrive picker; their SDKs are
// not available here): the picking screen they share. It lists the files of the local folder named
// by the intent extra "folder" and returns the tapped one in the form its SDK's result takes.
package standin;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class LocalFolderPickerActivity extends ListActivity {
    public static final String EXTRA_FOLDER = "folder";
    private File[] files = new File[0];

    /** The result intent that hands the picked file back the way the SDK does. */
    protected abstract Intent resultFor(File file);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String folder = getIntent().getStringExtra(EXTRA_FOLDER);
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
        setResult(RESULT_OK, resultFor(files[position]));
        finish();
    }
}
