package com.alsaro;

import java.io.File;
import java.util.Arrays;

/**
 * Page images of files, cached on disk in cache/pages/&lt;hashid&gt;/, one file per page.
 */
class PageCache {
    static final PageCache shared = new PageCache();

    /**
     * Null when no page of this file is cached.
     */
    PageEntry entry(String hashid) {
        File dir = new File(new File(AppApplication.getInstance().getCacheDir(), "pages"), hashid);
        File[] pages = dir.listFiles();
        // listFiles returns null for a missing directory or a plain file. An existing empty
        // directory gives an entry with no pages, not null.
        if (pages == null)
            return null;
        // Sorted by path name as text, so pages follow number order only if their names are
        // zero-padded to equal length.
        Arrays.sort(pages);
        return new PageEntry(pages);
    }
}
