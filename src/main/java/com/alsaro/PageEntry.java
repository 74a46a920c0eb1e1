package com.alsaro;

import java.io.File;

/**
 * The cached page images of one file, in page order.
 */
class PageEntry {
    final File[] pages;

    PageEntry(File[] pages) {
        // Keeps the given array itself, not a copy.
        this.pages = pages;
    }
}
