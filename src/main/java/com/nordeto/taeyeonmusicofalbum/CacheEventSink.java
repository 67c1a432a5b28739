/*
 * Declares the status-change callback that AudioCacheMap.setStatus calls after each update.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * Implemented by the owner of the audio cache, which hands a CacheEventCallback to its maps.
 */
public interface CacheEventSink {
    interface CacheEventCallback {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
