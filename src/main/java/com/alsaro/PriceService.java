package com.alsaro;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pages the server reported ready, per setup file id, recorded for pricing.
 */
class PriceService {
    private static final Map<String, Set<Integer>> pages = new ConcurrentHashMap<>();

    static void recordPage(String setupid, int page) {
        // Concurrent map and key sets let pages be recorded from several threads without locking;
        // a page reported twice is kept once.
        pages.computeIfAbsent(setupid, id -> ConcurrentHashMap.newKeySet()).add(page);
    }
}
