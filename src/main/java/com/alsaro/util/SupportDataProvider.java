/*
 * Content provider serving one generated text file named debug.txt. openFile builds the file
 * through DebugReport on every call and returns a read-only descriptor, and query answers the
 * OpenableColumns name and size metadata. Insert, update and delete throw, and getType reports
 * text/plain for any Uri. getDebugFileUri builds the Uri from AppState's app code plus the
 * supportdata suffix.
 */
package com.alsaro.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.BaseApplication;

import java.io.File;
import java.io.FileNotFoundException;

public class SupportDataProvider extends ContentProvider {

    public static Uri getDebugFileUri() {
        return Uri.parse("content://" + AppState.getInstance().getAppCode() + ".supportdata/debug.txt");
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // Below KitKat, or when building the file throws, control falls through to the base
            // ContentProvider openFile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File file = DebugReport.createDebugFile(BaseApplication.getInstance());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (Exception ex) {
            AppLogger.logError(this, "Failed to create debug.txt", ex);
        }
        return super.openFile(uri, mode);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DebugFileCursor cursor = null;
        // Below KitKat no cursor is built and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            cursor = new DebugFileCursor(projection);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * Single-row cursor describing debug.txt. Only the display name has a value, the size is
     * reported as null, and the numeric getters return 0 for any column.
     */
    class DebugFileCursor extends AbstractCursor {
        private final String[] columnNames;
        DebugFileCursor(String[] projection) {
            // Columns are exactly the requested projection; a null projection asks for all of them.
            columnNames = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public float getFloat(int column) {
            return 0;
        }

        @Override
        public int getInt(int column) {
            return 0;
        }

        @Override
        public long getLong(int column) {
            return 0;
        }

        @Override
        public short getShort(int column) {
            return 0;
        }

        @Override
        public String getString(int column) {
            // Columns outside the two known names return null. For a projection of [DISPLAY_NAME,
            // SIZE], column 0 gives "debug.txt" and column 1 gives null.
            switch (getColumnName(column)) {
                case OpenableColumns.DISPLAY_NAME:
                    return "debug.txt";
                case OpenableColumns.SIZE:
                    return null;
                default:
                    return null;
            }
        }

        @Override
        public boolean isNull(int column) {
            // Kept in step with getString: only the display name column is non-null.
            switch (getColumnName(column)) {
                case OpenableColumns.DISPLAY_NAME:
                    return false;
                case OpenableColumns.SIZE:
                    return true;
                default:
                    return true;
            }
        }
    }

}
