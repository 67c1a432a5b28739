/*
 * Mutable entry whose defaults are READY, path "", not downloaded and progress 0; AudioCacheMap
 * edits its fields directly.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * One entry of an AudioCacheMap: where the cached copy of a source uri is and how far it got.
 */
public class CacheItem {
    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    String path = "";
    boolean downloaded;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
