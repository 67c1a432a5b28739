/*
 * Marks a track as downloaded in a named cache file on an IntentService worker, and writes the map
 * itself instead of going through AudioCacheSaver. If AudioCacheService has a map registered for
 * that file, that live map is changed, so the running app sees the update. Otherwise a map is read
 * from the file, changed and written, but never registered. Intents with any other action are
 * ignored and send no broadcast.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one: KEY is marked downloaded at
 * PATH in the map registered for AUDIO_CACHE_FILENAME (else in the one read from that file), and
 * the map is saved. The SAVED or ERROR broadcast carries the request's extras (KEY, PATH and the
 * AUTOPLAY ones).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.nordeto.taeyeonmusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.KEY");
        String path = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            // A map built here is never passed to putCacheMap, so it is dropped after the write.
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.read(this, file);
                } catch (FileNotFoundException e) {
                    // A cache file not written yet starts empty.
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // setStatus notifies the map's eventCallback, and a map read here has none.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.nordeto.taeyeonmusicofalbum.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match the broadcast to its request by
        // KEY and PATH.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
