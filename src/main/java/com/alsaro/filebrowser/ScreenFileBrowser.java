/*
 * Activity that lets the user walk external storage folders and pick a file, returning it as a
 * file Uri with RESULT_OK or finishing with RESULT_CANCELED. onCreate starts at the storage root,
 * optionally descends into a folder given in the "uri" extra, and records each visited folder on
 * pathStack. refreshList rebuilds the rows from currentPath whenever it changes. Clicking a folder
 * pushes it, Back pops one level, and popping past the root cancels. While resumed, a broadcast
 * receiver watches for media mount and removal and cancels the screen once storage is gone, and
 * the "faxfile" extra dims files outside a short extension list.
 */
package com.alsaro.filebrowser;

import android.Manifest;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alsaro.AppLogger;
import com.alsaro.faxfile.R;
import com.alsaro.view.Toaster;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class ScreenFileBrowser extends ListActivity {

    /**
     * Path being listed; kept equal to the top of pathStack whenever a folder is entered or left.
     */
    private String currentPath;
    private FileListAdapter adapter;
    private ArrayList<FileEntry> items;
    /**
     * Remembers that storage was once mounted, so checkStorage can tell a removal from storage
     * that was missing from the start.
     */
    private boolean mediaMounted = false;
    /**
     * Visited folders, root first; navigateUp pops it and treats a single remaining entry as the
     * root.
     */
    private ArrayList<String> pathStack = new ArrayList<>();
    private boolean faxMode = false;

    private void returnFileResult(File file) {
        Intent resultIntent = new Intent();
        resultIntent.setData(Uri.fromFile(file));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Case-insensitive name order using a fixed US locale, so lowercasing does not change with the
     * device locale; for example "b.txt" sorts before "C.pdf".
     */
    public static Comparator<File> nameComparator = (first, second) -> first.getName().toLowerCase(Locale.US).compareTo(second.getName().toLowerCase(Locale.US));

    /**
     * Regular files whose names do not start with a dot; hidden files are left out.
     */
    private FileFilter fileFilter = file -> {
        if (!file.isFile()) {
            return false;
        }
        return !file.getName().startsWith(".");
    };

    private FileFilter directoryFilter = file -> {
        return file.isDirectory() && !file.getName().startsWith(".");
    };


    /**
     * Checks the current state right away rather than waiting for the first mount or removal
     * broadcast.
     */
    private void registerStorageReceiver() {
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addDataScheme("file");
        registerReceiver(storageReceiver, mediaFilter);
        checkStorage();
    }

    private void unregisterStorageReceiver() {
        try {
            unregisterReceiver(storageReceiver);
        } catch (Exception ignore) {
        }
    }


    /**
     * Mounted and read-only storage both count as usable. Otherwise the toast says removed if
     * mediaMounted was true and missing if not, and the screen is cancelled either way.
     */
    private void checkStorage() {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            mediaMounted = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            mediaMounted = true;
        } else {
            if (mediaMounted) {
                mediaMounted = false;
                Toaster.show(getString(R.string.mediacard_removed));
            } else {
                Toaster.show(getString(R.string.mediacard_missing));
            }
            cancelAndFinish();
        }
    }

    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.logDebug(this, "External storage broadcast recieved: " + intent.getData());
            checkStorage();
        }
    };


    @Override
    public void onBackPressed() {
        navigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_file_browser);
        adapter = new FileListAdapter(this);
        setListAdapter(adapter);

        // The storage root is both the starting folder and the bottom entry of pathStack, so Back
        // from here cancels.
        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        pushPath(currentPath);



        Bundle extras = getIntent().getExtras();
        Object startUriObj = null;
        if (extras != null) {
            startUriObj = extras.get("uri");
        }
        if (extras != null) {
            faxMode = extras.getBoolean("faxfile");
        }
        // Walks the given path one segment at a time below the root, pushing each existing folder
        // so Back retraces it. Example: with root /sdcard and uri "/sdcard/a/b/", if /sdcard/a
        // exists but /sdcard/a/b does not, the screen opens at /sdcard/a with stack [/sdcard,
        // /sdcard/a].
        if (startUriObj != null && startUriObj instanceof String) {
            String uriString = (String)startUriObj;
            int pathPos;
            if (uriString.endsWith("/")) {
                uriString = uriString.substring(0, uriString.length() - 1);
            }
            if (uriString.startsWith(currentPath + "/")) {
                String partialPath = currentPath;
                while (true) {
                    // Searches from one past the current prefix for the next separator; -1 means
                    // the last segment, which is taken whole and ends the loop once tried.
                    pathPos = uriString.indexOf("/", partialPath.length() + 1);
                    if (pathPos == -1) {
                        partialPath = uriString;
                    } else {
                        partialPath = uriString.substring(0, pathPos);
                    }
                    File partialDir = new File(partialPath);

                    if (partialDir.isDirectory()) {
                        currentPath = partialPath;
                        pushPath(partialPath);
                    } else {
                        break;
                    }
                    if (pathPos == -1) {
                        break;
                    }
                }
            }
        }

        // The request runs asynchronously; the list is filled from onResume either way, and the
        // result handler only logs a denial.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            AppLogger.logInfo(this, "requesting READ_EXTERNAL_STORAGE permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Entries that cannot be chosen only produce a log line; a chosen folder is pushed and
        // listed, and a chosen file ends the activity with its Uri.
        FileEntry entry = items.get(position);
        File item = entry != null ? entry.file : null;
        if (entry == null) {
            AppLogger.logDebug(this, "Found a null file item");
        } else if (!entry.isSelectable){
            AppLogger.logDebug(this, "Selected (unclickable) file: " + item.getAbsolutePath());
        } else {
            currentPath = item.getAbsolutePath();
            AppLogger.logDebug(this, "Selected file: " + currentPath);
            if (item.isDirectory()) {
                setTitle(currentPath);
                pushPath(currentPath);
                refreshList();
            } else {
                returnFileResult(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the receiver again; unregisterStorageReceiver swallows the error if it
        // was not registered.
        unregisterStorageReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    AppLogger.logError(this,  "User denied READ_EXTERNAL_STORAGE permission");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStorageReceiver();
        refreshList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Builds sorted folders first, all selectable, then sorted files. listFiles gives null for a
     * folder it cannot read, which just leaves that half out, and both null gives an empty list.
     */
    private void refreshList() {
        AppLogger.logDebug(this,  "Refresh list: " + currentPath);
        setTitle(currentPath);
        items = new ArrayList<>();

        File folder = new File(currentPath);
        File[] folders = folder.listFiles(directoryFilter);
        if (folders != null) {
            Arrays.sort(folders, ScreenFileBrowser.nameComparator);
            for (File f : folders) {
                items.add(new FileEntry(f, true, true));
            }
        }
        File[] fileList = folder.listFiles(fileFilter);
        if (fileList != null) {
            Arrays.sort(fileList, ScreenFileBrowser.nameComparator);
            for (File f : fileList) {
                boolean selectable = true;
                if (faxMode) {
                    String name = f.getName();
                    selectable = name.endsWith(".png") || name.endsWith(".jpg") ||
                            name.endsWith(".pdf") || name.endsWith(".doc") ||
                            name.endsWith(".docx");
                }
                items.add(new FileEntry(f, false, selectable));
            }
        }
        if (folders == null && fileList == null) {
            AppLogger.logDebug(this,  "Directory is empty");
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        getListView().setSelection(0);
    }

    private void pushPath(String path) {
        pathStack.add(path);
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * With only the root on the stack Back cancels the picker; otherwise the top folder is dropped
     * and the previous entry listed. Example: [/sdcard, /sdcard/a] becomes [/sdcard] and lists
     * /sdcard.
     */
    private void navigateUp() {
        if (pathStack.size() <= 1) {
            cancelAndFinish();
        } else {
            pathStack.remove(pathStack.size() - 1);
            currentPath = pathStack.get(pathStack.size() - 1);
            refreshList();
        }
    }


}
