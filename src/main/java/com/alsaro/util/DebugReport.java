/*
 * Builds a plain-text report of app, user, device, network and log details, and offers it as an
 * email intent with the report attached. createEmailIntent first tries a mailto intent and falls
 * back to a generic send chooser when no app handles mailto. On SDK 19 and later the attachment
 * URI comes from SupportDataProvider. On older versions createDebugFile writes the full report
 * through writeDebugFile to debug.txt in the cache directory. getDeviceInfo returns the short form
 * of the same report with no log.
 */
package com.alsaro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alsaro.AppLogger;
import com.alsaro.AppState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DebugReport {
    /**
     * Returns the mailto intent itself when at least one activity resolves it; otherwise returns a
     * chooser around an ACTION_SEND intent carrying the same address, subject, body and
     * attachment.
     */
    public static Intent createEmailIntent(Activity activity, String email, String subject, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // Each part is passed through Uri.encode so characters such as '&' or '?' in the subject
        // or body cannot split the query; for example, a subject of "A&B" becomes "A%26B".
        emailIntent.setData(Uri.parse("mailto:" + Uri.encode(email)
                + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, SupportDataProvider.getDebugFileUri());
        } else {
            File debugFile = DebugReport.createDebugFile(activity);
            // createDebugFile returns null when writing fails, and the mail then goes out without
            // an attachment.
            if (debugFile != null)
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(debugFile));
        }
        // An empty result means no installed activity accepts the mailto intent, so the send
        // fallback below is used.
        List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(emailIntent, 0);
        if (!activities.isEmpty()) {
            return emailIntent;
        }

        emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to mail-capable apps, and EXTRA_EMAIL takes
        // an array even for a single recipient.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, SupportDataProvider.getDebugFileUri());
        } else {
            File debugFile = DebugReport.createDebugFile(activity);
            if (debugFile != null)
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(debugFile));
        }
        return Intent.createChooser(emailIntent, "Send email...");
    }

    /**
     * Short report: display version name, locale and network summary, with no hardware details and
     * no log.
     */
    public static String getDeviceInfo(Context context) {
        return DebugReport.buildDebugInfo(context, false, false);
    }

    /**
     * Writes the full report, including the log, to the file. A missing or unwritable path raises
     * FileNotFoundException to the caller, and closing the PrintWriter flushes the text and closes
     * the stream.
     */
    private static void writeDebugFile(final Context context, final File file) throws FileNotFoundException {

        final FileOutputStream fos = new FileOutputStream(file);
        final PrintWriter writer = new PrintWriter(fos);
        writer.println(DebugReport.buildDebugInfo(context, true, true));
        writer.close();
    }

    /**
     * Overwrites the same debug.txt on every call. Any exception is logged and turned into a null
     * return, so callers must check for null.
     */
    public static File createDebugFile(final Context context) {
        try {
            final File file = new File(context.getCacheDir(), "debug.txt");
            DebugReport.writeDebugFile(context, file);

            // The second argument limits the read permission to the owner, and the boolean result
            // is ignored.
            file.setReadable(true, true);

            return file;
        } catch (Exception e) {
            AppLogger.logError(context, "Failed to write debug attachment file");
        }

        return null;
    }

    /**
     * moreInfo switches from the display version name to the full version name and adds hardware,
     * display and memory lines; includeLog appends the collected log entries. An exception
     * anywhere in the try block stops appending, and whatever text was built so far is still
     * returned.
     */
    public static String buildDebugInfo(final Context context, final boolean moreInfo, final boolean includeLog) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // When no WindowManager is returned, the metrics keep their zero defaults, so the report
        // shows "Resolution: 0 x 0".
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        int windowx = displayMetrics.widthPixels;
        int windowy = displayMetrics.heightPixels;
        StringBuilder sb = new StringBuilder();
        AppState appState = AppState.getInstance();
        try {
            // The first line holds the region, "a" plus the version, and the result of
            // AppUtil.substringBetween on the sid with a null start and "-" as the end marker.
            sb.append(appState.getRegion() + " a" + (moreInfo ? appState.getVersionName() : appState.getVersionDisplayName()) + " " + AppUtil.substringBetween(appState.getSid(), null, "-") + "\n");
            sb.append("Model: " + Build.MODEL + "\n");
            sb.append("OS: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n");
            // Stored profile values default to an empty string, so a missing key prints "Name: "
            // rather than "null".
            sb.append("Name: " + appState.getStringOrDefault("username", "") + "\n");
            sb.append("Email: " + appState.getStringOrDefault("useremail", "") + "\n");
            sb.append("Phone: " + appState.getStringOrDefault("userphone", "") + "\n");
            sb.append("Zip: " + appState.getStringOrDefault("useraddress", "") + "\n");
            sb.append("Level: " + AppUtil.defaultIfBlank(appState.getUserRateResponse(), "") + "\n");
            if (moreInfo) {
                sb.append(AppState.getInstance().getNetworkInfo().toString() + "\n");
                sb.append("Notify: " + (appState.getBooleanOrFalse("usernotify") ? "yes" : "no") + "\n");
                sb.append("Manufacturer: " + Build.MANUFACTURER + "\n");
                sb.append("Brand: " + Build.BRAND + "\n");
                sb.append("Product: " + Build.PRODUCT + "\n");
                sb.append("Hardware: " + Build.HARDWARE + " " + Build.ID + "\n");
                sb.append("Type: " + Build.TYPE + " (" + Build.TAGS + ")\n");
                sb.append("CPU: " + Build.CPU_ABI + " (" + Build.CPU_ABI2 + ")\n");
                sb.append("Boot: " + Build.BOOTLOADER + "\n");
                sb.append("Resolution: " + windowx + " x " + windowy + "\n");
                sb.append("Density: " + displayMetrics.density + " (" + displayMetrics.densityDpi + ") x" + displayMetrics.scaledDensity + "\n");
                sb.append("Locale: " + context.getResources().getConfiguration().locale + " (" + Locale.getDefault() + ")\n");
                try {
                    // Each meminfo line looks like "MemTotal:  3956000 kB". It is split at the
                    // first colon into the name "MemTotal" and the value "3956000 kB", and only
                    // the six names listed below are kept. An IOException just leaves the memory
                    // lines out.
                    RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int ix = line.indexOf(":");
                        // A result of ix > 0 skips lines that have no colon or that start with
                        // one.
                        if (ix > 0) {
                            String name = line.substring(0, ix).trim();
                            String value = line.substring(ix + 1).trim();
                            if (name.equals("MemTotal") || name.equals("MemFree") || name.equals("Buffers") || name.equals("Cached") || name.equals("Active") || name.equals("Inactive")) {
                                sb.append(name + ": " + value + "\n");
                            }
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                }
            } else {
                sb.append("Locale: " + context.getResources().getConfiguration().locale + " (" + Locale.getDefault() + ")\n");
                // The short form prints only the network summary, where the long form prints the
                // full toString of the network info.
                sb.append("Stat: " + AppState.getInstance().getNetworkInfo().getSummary() + "\n");
            }
            if (includeLog) {
                ArrayList<AppLogger.LogEntry> logEntries = AppLogger.drainEntries(true);
                // sort by time, source, tag, message
                Collections.sort(logEntries, (left, right) -> {
                    int rc = AppUtil.compareDates(left.timestamp, right.timestamp);
                    if (rc != 0) {
                        return rc;
                    }
                    rc = AppUtil.compareStrings(left.source, right.source);
                    if (rc != 0) {
                        return rc;
                    }

                    rc = AppUtil.compareStrings(left.tag, right.tag);
                    if (rc != 0) {
                        return rc;
                    }

                    rc = AppUtil.compareStrings(left.message, right.message);
                    if (rc != 0) {
                        return rc;
                    }

                    return 0;
                });
                for (AppLogger.LogEntry entry : logEntries) {
                    // Locale.US keeps the date digits in ASCII whatever the device locale, giving
                    // lines like "source 2000-01-31 13:05:09 (tag) message".
                    String line = entry.source + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(entry.timestamp) + " (" + entry.tag + ") " + entry.message;
                    sb.append(line + "\n");
                }
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }
}
