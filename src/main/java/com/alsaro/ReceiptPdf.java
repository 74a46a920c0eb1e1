/*
 * Collects the job's fields as text lines, skipping null dates, zero counts and blank texts, then
 * draws a bold title and those lines down a single page and writes the finished document to the
 * caller's stream.
 */
package com.alsaro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import com.alsaro.util.AppUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One-page PDF receipt of a fax job from history, written with android.graphics.pdf.PdfDocument.
 */
class ReceiptPdf {
    /**
     * Sizes are PDF points at 72 per inch: 612 by 792 is a US Letter page and the 54 margin is
     * three quarters of an inch.
     */
    private static final int PAGE_WIDTH = 612, PAGE_HEIGHT = 792, MARGIN = 54, LINE_HEIGHT = 16;

    private final FaxedJob job;

    ReceiptPdf(FaxedJob job) {
        this.job = job;
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        lines.add("Job: " + job.jobRef);
        lines.add("Recipient: " + job.recipient);
        lines.add("Status: " + job.displayStatus);
        if (job.created != null) lines.add("Created: " + AppUtil.formatLocalDateTime(job.created));
        if (job.updated != null) lines.add("Updated: " + AppUtil.formatLocalDateTime(job.updated));
        lines.add("Pages: " + job.pageCount);
        if (job.sentPages > 0) lines.add("Pages sent: " + job.sentPages);
        if (job.callSeconds > 0) lines.add("Call time: " + job.callSeconds + " seconds");
        if (AppUtil.hasText(job.receivedBy)) lines.add("Received by: " + job.receivedBy);
        if (AppUtil.hasText(job.callerId)) lines.add("Caller ID: " + job.callerId);
        lines.add("");
        lines.add("Files:");
        // Each line of the summary becomes an indented row; an empty summary still gives one blank
        // row, because splitting an empty string yields one element.
        for (String file : AppUtil.nullToEmpty(job.summary).split("\n")) {
            lines.add("  " + file);
        }
        return lines;
    }

    void writeTo(OutputStream out) throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create());
            Canvas canvas = page.getCanvas();
            Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
            title.setTextSize(20);
            title.setFakeBoldText(true);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setTextSize(12);

            int y = MARGIN + 20;
            canvas.drawText("Fax Receipt", MARGIN, y, title);
            y += 2 * LINE_HEIGHT;
            for (String line : lines()) {
                // Lines below the bottom margin are dropped, not carried to a second page: text
                // starts at y 106 and stops past 738, so at most 40 lines fit.
                if (y > PAGE_HEIGHT - MARGIN) break;
                canvas.drawText(line, MARGIN, y, text);
                y += LINE_HEIGHT;
            }
            document.finishPage(page);
            document.writeTo(out);
        } finally {
            // Closing in finally frees the document even if drawing or writing throws; the stream
            // itself is left open for the caller.
            document.close();
        }
    }
}
