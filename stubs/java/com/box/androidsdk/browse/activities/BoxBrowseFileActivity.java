// Stand-in for the Box Android Browse SDK activity com.box.androidsdk.browse.activities.BoxBrowseFileActivity
// (the SDK is not available here): lists the files of the session's local folder (see BoxSession)
// and returns the tapped one as a BoxFile in the result extra "extraBoxFile". Only the members the
// app uses.
package com.box.androidsdk.browse.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BoxBrowseFileActivity extends ListActivity {
    private static final String EXTRA_FOLDER = "folder";
    private File[] files = new File[0];

    public static IntentBuilder createIntentBuilder(Context context, BoxSession session) {
        return new IntentBuilder(context, session);
    }

    public static class IntentBuilder {
        private final Context context;
        private final BoxSession session;

        IntentBuilder(Context context, BoxSession session) {
            this.context = context;
            this.session = session;
        }

        public Intent createIntent() {
            File folder = session.getLocalFolder();
            return new Intent(context, BoxBrowseFileActivity.class)
                    .putExtra(EXTRA_FOLDER, folder == null ? null : folder.getPath());
        }
    }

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
        String name = files[position].getName();
        setResult(RESULT_OK, new Intent().putExtra("extraBoxFile", new BoxFile(name, name)));
        finish();
    }
}
