package com.alsaro;

import android.database.MatrixCursor;
import android.provider.OpenableColumns;

/**
 * One-row cursor with the OpenableColumns of a receipt PDF. The size is unknown until the PDF is
 * written, so SIZE is null.
 */
class ReceiptCursor extends MatrixCursor {

    ReceiptCursor(String fileName, String[] projection) {
        // With no projection, the cursor has just DISPLAY_NAME and SIZE.
        super(projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        String[] columns = getColumnNames();
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = fileName + ".pdf";
            }
        }
        // Every column other than DISPLAY_NAME, SIZE included, stays null in the single row.
        addRow(row);
    }
}
