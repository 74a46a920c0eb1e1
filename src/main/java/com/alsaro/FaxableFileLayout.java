/*
 * Shows one FaxableFile as a row with an icon, a name and a loading indicator. inflate builds the
 * row, calls set, wires clicks to the caller's callback and adds it to the parent. While attached
 * and not yet loaded, the row registers refreshView with the application listeners and the
 * DownloadRegistry, and each notification redraws it. A status message or a non-faxable file shows
 * red text. A stored thumbnail becomes the icon and ends the subscription. Otherwise a placeholder
 * with a download progress bar is drawn.
 */
package com.alsaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alsaro.faxfile.R;

import java.io.File;

import util.FileUtils;
import util.Registration;

public class FaxableFileLayout extends ConstraintLayout {
    private FaxableFile file;
    /**
     * Becomes true once a final icon or error is shown. It stops subscribe from registering again
     * and makes refreshView skip the thumbnail and progress branch.
     */
    private boolean loaded = false;
    private ImageView iconView;
    private TextView nameView;
    private View loadingView;
    private Registration appRegistration;
    private Registration downloadRegistration;

    public FaxableFileLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public FaxableFileLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.filename);
        loadingView = findViewById(R.id.loading);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        subscribe();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unsubscribe();
    }

    /**
     * A non-null appRegistration marks an active subscription. Checking it keeps repeated
     * attaches from registering twice.
     */
    private void subscribe() {
        // A row already loaded needs no further notifications, so reattaching it registers
        // nothing.
        if (loaded) {
            return;
        }
        if (appRegistration != null) {
            return;
        }
        appRegistration = FaxApplication.getInstance().listeners.register(this::refreshView);
        downloadRegistration = DownloadRegistry.instance.register(this::refreshView);
    }

    private void unsubscribe() {
        // appRegistration guards both registrations, since subscribe sets them together.
        if (appRegistration == null) {
            return;
        }
        FaxApplication.getInstance().listeners.unregister(appRegistration);
        appRegistration = null;
        DownloadRegistry.instance.unregister(downloadRegistration);
        downloadRegistration = null;
    }

    private void refreshView() {
        if (file == null) {
            return;
        }
        // Both error branches run before the loaded check, so they re-apply even after the row has
        // loaded.
        if (FileUtils.hasText(file.statusmsg)) {
            nameView.setText(String.format("%1$s\n%2$s", file.statusmsg, file.displayname));
            nameView.setTextColor(Color.RED);
            iconView.setImageResource(R.drawable.icon_file);
            loadingView.setVisibility(GONE);
            loaded = true;
            return;
        }
        if (!file.isFaxable()) {
            nameView.setText(String.format(BaseApp.getInstance().getString(R.string.non_faxable_file_label_prefix), file.displayname));
            nameView.setTextColor(Color.RED);
            iconView.setImageResource(R.drawable.icon_file);
            loadingView.setVisibility(GONE);
            loaded = true;
            return;
        }
        if (loaded) {
            return;
        }
        nameView.setText(file.displayname);
        File thumbnail = FaxApplication.getInstance().getThumbnail(file.setupid, 1);
        if (thumbnail.exists()) {
            // load the bitmap
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbnail.getPath(), opts);
            // Sample size is the largest power of two not above the longer side divided by 200. A
            // 1700-pixel side gives 8 and decodes to about 212 pixels. A 1000-pixel side gives 5,
            // rounded down to 4. Sides under 400 give 1.
            opts.inSampleSize = Integer.highestOneBit(Math.max(1, Math.max(opts.outWidth, opts.outHeight)/200));
            opts.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(thumbnail.getPath(), opts);
            iconView.setImageBitmap(bmp);
            loadingView.setVisibility(GONE);
            loaded = true;
            unsubscribe();
            return;
        } else {
            // set up the temp icon w/progress
            Bitmap loading = BitmapFactory.decodeResource(getResources(), R.drawable.file_loading);
            // Canvas can only draw into a mutable bitmap, and the decoded resource may be
            // immutable, so the drawing goes into a mutable ARGB_8888 copy.
            loading = loading.copy(Bitmap.Config.ARGB_8888, true);
            DownloadTask task = DownloadRegistry.instance.find(file.hashid);
            int pct = 0;
            if (task != null) {
                LocalFile dlfile = task.getFile();
                if (dlfile != null && dlfile.filesize > 0) {
                    // Long arithmetic keeps bytesDone times 100 from overflowing; 512 of 2048
                    // bytes gives 25. Without a task or a known size, pct stays 0.
                    pct = (int)(task.getBytesDone() * 100L / dlfile.filesize);
                }
            }

            int w = loading.getWidth();
            // The bar is never empty or full: pct 0 fills 20/130 of the width and pct 100 fills
            // 120/130. With w = 130 and pct 50, it fills 70 pixels.
            int doneWidth = w * (pct+20) / 130;

            Canvas canvas = new Canvas(loading);
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xa0aaaaaa);
            // Both rectangles span the bottom three twentieths of the bitmap: grey for the
            // remainder and green for the done part.
            canvas.drawRect(new Rect(doneWidth, loading.getHeight() * 17 / 20, loading.getWidth(), loading.getHeight()), paint);
            paint.setColor(0xd000cc00);
            canvas.drawRect(new Rect(0, loading.getHeight() * 17 / 20, doneWidth, loading.getHeight()), paint);
            iconView.setImageBitmap(loading);
            loadingView.setVisibility(VISIBLE);
        }
    }

    private static void onItemClicked(FileCallback listener, FaxableFile file, View buttonview) {
        listener.onResult(file);
    }

    public static FaxableFileLayout inflate(Context context, ViewGroup parent, FaxableFile file, FileCallback callback) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With attachToRoot false, the returned view is the row itself. It is added to parent
            // explicitly, after set and the click listener.
            FaxableFileLayout view = (FaxableFileLayout) inflater.inflate(R.layout.fax_setup_file, parent, false);
            view.set(file);
            view.setOnClickListener(v -> onItemClicked(callback, file, v));
            parent.addView(view);
            return view;
        } catch (Exception ex) {
            Logger.error("FileView", "Failed to inflate FaxableFileLayout " + file.displayname, ex);
            return null;
        }
    }

    private void set(FaxableFile file) {
        this.file = file;
        refreshView();
    }

    /**
     * A separate type from FaxableFile.FileCallback; this one receives the clicked file.
     */
    interface FileCallback {
        void onResult(FaxableFile file);
    }
}
