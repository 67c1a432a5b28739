/*
 * Saves one registered cache map to its file on an IntentService worker, one request at a time,
 * and reports the outcome by local broadcast. It only writes what AudioCacheService.getCacheMap
 * returns: for a file name with no registered map the result is ERROR and nothing is written.
 * onCreate puts the service in the foreground before any intent is handled.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, then broadcasts
 * SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.nordeto.taeyeonmusicofalbum.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon. The
     * notification goes on AudioCacheService's "audio_cache" channel.
     */
    static void startInForeground(Service service) {
        // AudioCacheUpdater calls this method too, so both services use the same notification id,
        // icon and title.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        // This is the live map, which the main thread may still change while write iterates it.
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        if (map != null) {
            try {
                map.write(this, file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.nordeto.taeyeonmusicofalbum.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
