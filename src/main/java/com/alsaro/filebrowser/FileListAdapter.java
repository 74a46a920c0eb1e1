/*
 * Supplies list rows from a list of FileEntry values that the owner swaps in with setItems and
 * then signals with notifyDataSetChanged. getView reuses a passed-in row only when all three child
 * views are found in it. It then picks a folder, file or dimmed file icon, and enables or disables
 * the whole row by the entry's selectable flag.
 */
package com.alsaro.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsaro.faxfile.R;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {

    private ArrayList<FileEntry> items = new ArrayList<>();
    private Context context;

    public FileListAdapter(Context c) {
        this.context = c;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits to it show up after the next
     * notify.
     */
    public void setItems(ArrayList<FileEntry> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        LinearLayout container = null;
        ImageView icon = null;
        TextView txtName = null;

        if (view != null) {
            container = view.findViewById(R.id.folder_layout);
            icon = view.findViewById(R.id.folder_icon);
            txtName = view.findViewById(R.id.folder_name);
        }
        // A recycled row missing any of the three child ids is dropped and a fresh one inflated,
        // so the setters below never get null.
        if (view == null || container == null || icon == null || txtName == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.file_browser_item, parent, false);
            container = view.findViewById(R.id.folder_layout);
            icon = view.findViewById(R.id.folder_icon);
            txtName = view.findViewById(R.id.folder_name);
        }
        FileEntry entry = items.get(pos);
        File item = entry.file;
        boolean isSelectable = entry.isSelectable;
        if (entry.isFolder) {
            icon.setBackgroundResource(R.drawable.icon_folder);
        } else {
            if (isSelectable) {
                icon.setBackgroundResource(R.drawable.icon_file);
            } else {
                icon.setBackgroundResource(R.drawable.icon_file_dim);
            }
        }
        txtName.setText(item.getName());
        // All four views get the same enabled state, so the row and its children agree for entries
        // that cannot be chosen.
        view.setEnabled(isSelectable);
        container.setEnabled(isSelectable);
        icon.setEnabled(isSelectable);
        txtName.setEnabled(isSelectable);

        return view;
    }
}
