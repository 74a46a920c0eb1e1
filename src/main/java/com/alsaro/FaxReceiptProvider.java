package com.alsaro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FaxReceiptProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.alsaro.faxfile.receipt");

    public static Uri buildReceiptUri(String receiptId){
        return Uri.parse(CONTENT_URI + "/" + receiptId + ".pdf");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any failure here, including the null-job case, is caught, logged and turned into the
        // FileNotFoundException below. On versions before KitKat that exception is thrown at once.
        String receiptId = getReceiptName(uri);
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                FaxedJob job = FaxHistory.instance.getJob(receiptId);
                if(job == null){
                    throw new FileNotFoundException("The requested receipt does not exist.");
                }
                ReceiptPdf writer = new ReceiptPdf(job);
                File pdf = File.createTempFile("receipt" + receiptId, "pdf");
                try (FileOutputStream stream = new FileOutputStream(pdf)) {
                    writer.writeTo(stream);
                }
                return ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }catch (Exception e){
            AppLogger.logError(this, "Failed to create receipt pdf for " + uri);
        }
        throw new FileNotFoundException("The requested receipt does not exist.");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            String fileName = getReceiptName(uri);
            return new ReceiptCursor(fileName, projection);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * Takes the last path segment and removes its final extension: "/abc.pdf" gives "abc",
     * "/a.b.pdf" gives "a.b", and a name with no dot is returned unchanged.
     */
    public static String getReceiptName(Uri uri){
        String fileName = new File(uri.getEncodedPath()).getName();
        if(fileName.contains(".")){
            return fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }

    @Override
    public String getType(Uri uri){
        return "application/pdf";
    }

}
