/*
 * Loads one audio cache file on an IntentService worker thread, so requests run one at a time and
 * off the main thread. The map is registered with AudioCacheService before the broadcast is sent,
 * so a receiver of LOADED can fetch it by file name. MERGE_AND_DELETE is not acted on here; it is
 * only passed back for the receiver to use.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new map and registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each broadcast
 * carries FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.nordeto.taeyeonmusicofalbum.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.nordeto.taeyeonmusicofalbum.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.taeyeonmusicofalbum.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // The new map has no delete listener, and it is registered only if read succeeds, so a
            // failed load leaves any earlier registration for this file as it was.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, file);
            AudioCacheService.putCacheMap(file, map);
        } catch (FileNotFoundException e) {
            // A missing file gets its own result and is not logged; this catch must come before
            // IOException's, since FileNotFoundException is a subclass of it.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
