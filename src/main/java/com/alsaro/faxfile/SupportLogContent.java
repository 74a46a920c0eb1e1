/*
 * Serves a read-only support text file describing the device, app version and user-entered profile
 * details. openFile maps the URI path into the app's files directory and rejects paths that
 * resolve outside it. It deletes a copy older than ten minutes and regenerates a missing file with
 * writeSupportLog, which writes the report from buildDeviceInfo. getType answers from the
 * extension table, and insert, update and delete throw.
 */
package com.alsaro.faxfile;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alsaro.faxfile.util.FaxNumberUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Serves a text file with device and registration details for support.
 */
public class SupportLogContent extends ContentProvider {

	/** The URI for getting the registration data text file. */
	public static final Uri REGDATA_URI;

	/**
	 * The MIME types of files that the content provider should serve. Maps from
	 * file extensions to Internet MIME type. Only file extensions that appear
	 * in this are served.
	 */
	private static final HashMap mimeTypes;
	static {
		mimeTypes = new HashMap();
		mimeTypes.put(".txt", "text/plain");
		// The authority is the fully qualified class name, so the manifest's provider authority
		// must equal it for this URI to reach the provider.
		REGDATA_URI = Uri.parse("content://"
				+ SupportLogContent.class.getName() + "/regdata.txt");
	}

	/**
	 * Builds the report with one labelled field per line, drawn from build constants, stored
	 * preferences read with an empty default, display metrics and locale. Any exception while
	 * appending stops the report at that field, and whatever was written up to then is returned.
	 */
	@SuppressLint("NewApi")
	public static String buildDeviceInfo(Context appContext) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) appContext
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		StringBuffer info = new StringBuffer();
		AppPrefs prefs = new AppPrefs(appContext);
		try {
			info.append("FaxFile " + prefs.getVersion() + " android "
					+ FaxNumberUtil.formatValue(prefs.getDeviceIdentifier(), null, "-") + "\n");
			info.append("Model: " + android.os.Build.MODEL + "\n");
			info.append("OS: " + android.os.Build.VERSION.RELEASE + " (SDK "
					+ android.os.Build.VERSION.SDK_INT + ")\n");
			info.append("Name: " + prefs.getString("fromname", "") + "\n");
			info.append("Stat:" + AppPrefs.getStats().summary() + "\n");
			info.append("Phone: " + prefs.getString("phone", "") + "\n");
			info.append("Email: " + prefs.getString("fromemail", "") + "\n");
			info.append("Address: " + prefs.getString("address", "") + "\n");
			info.append("Resolution: " + screenWidth + " x " + screenHeight
					+ "\n");
			info.append("Density: " + dm.density + " (" + dm.densityDpi + ") x"
					+ dm.scaledDensity + "\n");
			info.append("Locale: "
					+ appContext.getResources().getConfiguration().locale
					+ " (" + Locale.getDefault() + ")" + "\n");
			Set<String> totalNames = new HashSet<String>(
					Arrays.asList(new String[] { "MemTotal", "MemFree",
							"Buffers" }));
			Set<String> aboveTotalNames = new HashSet<String>(
					Arrays.asList(new String[] { "Cached", "Active",
							"Inactive" }));
			try {
				RandomAccessFile rdr = new RandomAccessFile("/proc/meminfo",
						"r");
				String nextLine;
				while ((nextLine = rdr.readLine()) != null) {
					int endName = nextLine.indexOf(":");
					if (endName > 0) {
						String name = nextLine.substring(0, endName).trim();
						if (totalNames.contains(name)) {
						} else if (aboveTotalNames.contains(name)) {
						}
					}
				}
				rdr.close();
			} catch (IOException e) {
				// Not much we can do.
			}
		} catch (Exception e) {
		}
		return info.toString();
	}

	/**
	 * Overwrites the target file and needs its directory to exist; a FileNotFoundException from
	 * opening it propagates to openFile, which logs it.
	 */
	private void writeSupportLog(File output) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(output);
		PrintWriter out = new PrintWriter(fos);
		out.println(buildDeviceInfo(getContext()));
		out.close();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new RuntimeException("Operation not supported");
	}

	/**
	 * Attempts to resolve the file type of a file served by this provider. This
	 * is done using the filename extension, for lack of anything else.
	 */
	@Override
	public String getType(Uri uri) {
		// Matching is a suffix test on the whole URI string, so a URI ending in ".txt" yields
		// text/plain and any other ending yields null.
		String uriName = uri.toString();
		for (Iterator i = mimeTypes.keySet().iterator(); i.hasNext();) {
			String ext = (String) i.next();
			if (uriName.endsWith(ext)) {
				return (String) mimeTypes.get(ext);
			}
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		File baseDir = getContext().getFilesDir();
		// uri.getPath() begins with "/" and is appended beneath baseDir, so "/regdata.txt" becomes
		// regdata.txt inside the files directory.
		File reqFile = new File(baseDir, uri.getPath());
		String basePath;
		String reqPath;
		try {
			// Canonical paths resolve ".." and symbolic links, so a request such as
			// "/../shared_prefs/x" resolves outside baseDir and fails the prefix check below.
			basePath = baseDir.getCanonicalPath();
			reqPath = reqFile.getCanonicalPath();
		} catch (IOException e) {
			throw new FileNotFoundException(uri.getPath());
		}
		// Appending the separator stops a sibling directory such as "files2" from passing the
		// prefix test, and it also rejects a request for baseDir itself.
		if (!reqPath.startsWith(basePath + File.separator))
			throw new FileNotFoundException(uri.getPath());
		// Files older than 10 minutes are deleted so the next step rebuilds them with
		// current data.
		if (reqFile.exists()
				&& reqFile.lastModified() + 10 * DateUtils.MINUTE_IN_MILLIS < new Date()
						.getTime()) {
			// Just recreate the log file after 10 minutes
			reqFile.delete();
		}
		// Any absent path inside the files directory is filled with the support report, not just
		// regdata.txt.
		if (!reqFile.exists()) {
			try {
				writeSupportLog(reqFile);
			} catch (IOException e) {
				AppPrefs.logError("FileProvider", "Exception creting regdata.txt", e);
			}
		}
		// If writing failed, the caller gets FileNotFoundException rather than an empty
		// descriptor.
		if (!reqFile.exists())
			throw new FileNotFoundException(uri.getPath());
		// The mode argument is ignored, and the descriptor is always read-only.
		return ParcelFileDescriptor.open(reqFile,
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new RuntimeException("Operation not supported");
	}
}
