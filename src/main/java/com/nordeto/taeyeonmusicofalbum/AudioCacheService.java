/*
 * Keeps an in-memory audio cache map for the current cache file, tracks the download state of
 * source URIs and reports every change through local broadcasts. Requests arrive either as start
 * commands or as direct calls through the binder. Downloads go to FileDownloader, loads to
 * AudioCacheLoader and saves to AudioCacheSaver. When a download finishes for a cache file other
 * than the current one, the result goes to AudioCacheUpdater. Four inner receivers, registered in
 * onCreate, handle those workers' reply broadcasts: they update the current map, the pending set
 * and the active-download counter, and drop the foreground notification when the counter reaches
 * zero. A static registry holds AudioCacheMap instances by cache file name, and change and save
 * timestamps decide whether a save is due.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.nordeto.taeyeonmusicofalbum.AudioCacheMap.FileDeleteListener;
import com.nordeto.taeyeonmusicofalbum.CacheItem.CacheStatus;
import com.nordeto.taeyeonmusicofalbum.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventSink {
  /**
   * Static, so it is shared by every instance of the service in the process. It is keyed by cache
   * file name, created lazily by the first putCacheMap, and is a ConcurrentHashMap because the
   * registry is reachable from static methods.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * The map for currentFile, which every status, path and download operation acts on. onDestroy
   * sets it to null, and each public accessor checks for null because of that.
   */
  AudioCacheMap cacheMap;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Starts empty, which setCurrentFile treats as "no file chosen yet" and handles by adopting the
   * existing map rather than saving it.
   */
  private String currentFile = "";
  /**
   * Name of the save in flight, or empty. startSaving refuses a second save of the same name, and
   * the saver receiver ignores replies for any other name.
   */
  private String savingFile;
  /**
   * Name of the load in flight, or empty. startLoading refuses a duplicate, and the loader
   * receiver only acts on replies whose FILENAME equals it.
   */
  private String loadingFile;
  /**
   * When non-empty, the saver receiver starts loading this file once the current save replies, so
   * the load does not overlap the save.
   */
  private String queuedFile = "";
  private CacheEventSink.CacheEventCallback externalCallback;
  /**
   * Set from saveStartTime when a SAVED reply arrives; compared with lastChangeTime by isDirty.
   */
  private long lastSaveTime;
  /**
   * Taken when a save is started, so that changes made while the save is running stay newer than
   * lastSaveTime.
   */
  private long saveStartTime;
  /**
   * Stamped by statusCallback on every status change and by the loader receiver after a load or
   * merge.
   */
  private long lastChangeTime;
  /**
   * Source URIs handed to FileDownloader whose reply has not yet been handled. The set is reset to
   * null once it empties, so null means none, and isPending handles that.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of downloads started by download(). Each finishing reply decrements it, and the value
   * is clamped at 0. Reaching 0 triggers a save if dirty and removes the foreground notification.
   */
  private int activeDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * A null or empty key is ignored, and a null payload removes the entry instead of storing it.
   * For example, putCacheMap("a", null) drops whatever map was registered as "a".
   */
  public static void putCacheMap(String key, AudioCacheMap payload) {
    if (key != null && key.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (payload != null) {
          cacheMaps.put(key, payload);
        } else {
          cacheMaps.remove(key);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty key, before the first put, or when nothing is registered
   * under the key.
   */
  public static AudioCacheMap getCacheMap(String key) {
    if (key != null && key.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(key);
    }
    return null;
  }
  /**
   * Attached to every map this service creates or adopts. A successful deletion becomes a DELETED
   * broadcast; a failure becomes an ERROR broadcast whose message is formatted with the target
   * path.
   */
  private FileDeleteListener cacheListener = (String fromUri, String toPath, boolean success) -> {
    if (success) {
      this.broadcastDeleted(fromUri, toPath);
    } else {
      this.broadcastFailure(fromUri, this.getString(R.string.unable_to_delete_file, toPath));
    }
  };

  /**
   * Called when the last active download finishes and from onDestroy, so a cache is written only
   * if something changed since the last completed save.
   */
  private void saveIfChanged() {
    if (this.isDirty()) {
      startSaving(currentFile, cacheMap);
    }
  }

  /**
   * Writes the flag "notfound_" + file into the private preferences "AudioCacheService".
   * mergeAndDelete reads this flag to skip a file that was already merged or could not be found. A
   * null or empty file is ignored.
   */
  private static void markNotFound(Context context, String file) {
    if (file != null && file.length() > 0) {
      SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + file, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Skips a file that is already being saved, so a second request during the same save is dropped
   * rather than queued. The payload is registered under the file name before the saver is started,
   * because the intent carries only the name.
   */
  private void startSaving(String file, AudioCacheMap payload) {
    if (file != null && file.length() > 0 && payload != null && !file.equals(this.savingFile)) {
      Intent saver = new Intent(this, AudioCacheSaver.class);
      putCacheMap(file, payload);
      saver.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME", file);
      this.savingFile = file;
      // Recorded before the saver starts; the SAVED reply copies this into lastSaveTime.
      this.saveStartTime = System.currentTimeMillis();
      // Started as a foreground service so that it can run even while the app is in the background
      // on newer Android versions.
      ContextCompat.startForegroundService(this, saver);
    }
  }

  /**
   * If no map is registered for file, an empty map (or, when merge is true, the current one)
   * becomes current right away, is registered, and a load is started. The contents arrive later
   * through the LOADED broadcast. An existing map is re-bound to this service's listeners. When
   * merge is true, the outgoing map's entries are merged into it.
   */
  private void switchCache(String file, boolean merge) {
    AudioCacheMap new_cache = getCacheMap(file);
    if (new_cache == null) {
      // With merge set and a current map present, the current map itself is registered under the
      // new name, so its entries carry over to the new file.
      if (!merge || cacheMap == null) {
        cacheMap = new AudioCacheMap(this.cacheListener);
      }
      // Without this callback, status changes on the new map would neither broadcast nor mark the
      // cache dirty.
      cacheMap.eventCallback = this.statusCallback;
      putCacheMap(file, cacheMap);
      this.startLoading(file);
    } else {
      new_cache.fileDeleteListener = this.cacheListener;
      new_cache.eventCallback = this.statusCallback;
      if (merge && cacheMap != null) {
        if (new_cache != cacheMap) {
          new_cache.mergeFrom(cacheMap);
        }
      }
      cacheMap = new_cache;
    }
    this.currentFile = file;
  }

  /**
   * Delegates to the current map; does nothing once onDestroy has cleared it.
   */
  public void setProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  /**
   * Same null guard as setProgress. The map's eventCallback turns the change into a STATUS_CHANGE
   * broadcast.
   */
  public void setStatus(String key, CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  // True when the cache changed after it was last saved.
  private boolean isDirty() {
    // Both timestamps start at 0, so a fresh service counts as clean until its first status
    // change.
    return this.lastChangeTime > this.lastSaveTime;
  }

  /**
   * Built once and reused, so progress updates rewrite a single ongoing notification. It is posted
   * on the "audio_cache" channel, which onCreate creates on Android O and later. setOnlyAlertOnce
   * stops every progress update from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return this.notificationBuilder;
  }

  /**
   * Saves the current map under the given name, whichever file that is. onStartCommand and
   * setCurrentFile depend on this to store the map under the name it came from.
   */
  private void saveCache(String file) {
    this.startSaving(file, this.cacheMap);
  }

  /**
   * The set is created on first use; adding a URI that is already pending leaves it unchanged.
   */
  private void addPending(String from_uri) {
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }
    this.pendingDownloads.add(from_uri);
  }

  /**
   * Like the other broadcast helpers, this uses the local manager, so only receivers inside this
   * app process see it. Each helper adds CATEGORY_DEFAULT so that it matches filters declaring
   * that category.
   */
  final void broadcastDeleted(String from_uri, String to_path) {
    Intent i = new Intent();
    i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", from_uri);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH", to_path);
    this.broadcastManager.sendBroadcast(i);
  }

  final void broadcastDownloaded(String from_uri, String to_path) {
    Intent i = new Intent();
    i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", from_uri);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH", to_path);
    this.broadcastManager.sendBroadcast(i);
  }

  /**
   * ERROR broadcast carrying a message. The FILE extra holds whatever identifier the caller
   * passes, which may be a source URI rather than a cache file name.
   */
  final void broadcastFailure(String file, String msg) {
    Intent i = new Intent();
    i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.ERROR_MESSAGE", msg);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILE", file);
    this.broadcastManager.sendBroadcast(i);
  }

  /**
   * ERROR broadcast with an empty FILE and no message, used when a load, save or download fails
   * without details.
   */
  final void broadcastError() {
    Intent i = new Intent();
    i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILE", "");
    this.broadcastManager.sendBroadcast(i);
  }

  /**
   * Null-safe: a null set or a null URI yields false.
   */
  final boolean isPending(String from_uri) {
    return this.pendingDownloads != null && from_uri != null && this.pendingDownloads.contains(from_uri);
  }

  /**
   * Sent after a load is applied to the current map or merged into it.
   */
  final void broadcastLoaded(String file) {
    Intent i = new Intent();
    i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME", file);
    this.broadcastManager.sendBroadcast(i);
  }

  /**
   * Shared by the loader and saver receivers for their CANCELLED replies.
   */
  final void broadcastCancelled(String file) {
    Intent i = new Intent();
    i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME", file);
    this.broadcastManager.sendBroadcast(i);
  }

  /**
   * Skips a file that is already loading. When the file is the queued one, the queue is cleared so
   * that the saver reply does not start the same load a second time.
   */
  final void startLoading(String file) {
    if (file != null && file.length() > 0 && !file.equals(this.loadingFile)) {
      Intent loader = new Intent(this, AudioCacheLoader.class);
      loader.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME", file);
      this.loadingFile = file;
      this.startService(loader);
      if (file.equals(this.queuedFile)) {
        this.queuedFile = "";
      }
    }
  }

  /**
   * Assigned in onCreate; every broadcast helper and every receiver registration goes through it.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Installed on each map the service owns. It stamps lastChangeTime, which makes isDirty true,
   * broadcasts STATUS_CHANGE with the enum name and the file, and then forwards the change to
   * externalCallback when one is set.
   */
  private CacheEventSink.CacheEventCallback statusCallback = (String file, CacheStatus status) -> {
    this.lastChangeTime = System.currentTimeMillis();
    Intent i = new Intent();
    i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.STATUS_CHANGE");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.STATUS", status.name());
    i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILE", file);
    this.broadcastManager.sendBroadcast(i);
    if (this.externalCallback != null) {
      this.externalCallback.onStatusChanged(file, status);
    }
  };

  /**
   * Gives the service a map before onCreate runs; the status callback is attached later in
   * onCreate.
   */
  public AudioCacheService() {
    this.cacheMap = new AudioCacheMap(this.cacheListener);
  }

  public void setDownloaded(String from_uri, boolean downloaded) {
    if (this.cacheMap != null) {
      this.cacheMap.setDownloaded(from_uri, downloaded);
    }
  }

  /**
   * Only a QUEUED or DOWNLOADING entry is cancelled. The request goes to FileDownloader together
   * with the current cache file name, and its outcome comes back as a CANCELLED broadcast to
   * FileDownloaderReceiver, which adjusts the counters.
   */
  public void cancelDownload(String from_uri) {
    if (this.cacheMap != null && from_uri != null && from_uri.length() > 0) {
      CacheStatus status = this.cacheMap.getStatus(from_uri);
      if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
        Intent i = new Intent("com.nordeto.taeyeonmusicofalbum.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", from_uri);
        i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        this.startService(i);
      }
    }
  }

  /**
   * Returns true when the request is accepted, not when the file is gone. It requires a non-empty
   * URI, a connection reported by ConnectivityChecker and an entry marked cached.
   */
  public boolean deleteFile(final String from_uri) {
    if (this.cacheMap != null && from_uri != null && from_uri.length() > 0 && ConnectivityChecker.isOnline() && this.cacheMap.isCached(from_uri)) {
      final String path = this.cacheMap.getPath(from_uri);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          (new FileDeleteTask(new FileDeleteCallback() {
            @Override
            public final void onResult(boolean success) {
              // Runs when the asynchronous delete finishes. The entry is reset to not downloaded
              // and READY only on success.
              if (success) {
                AudioCacheService.this.cacheMap.setDownloaded(from_uri, false);
                AudioCacheService.this.cacheMap.setStatus(from_uri, CacheStatus.READY);
                AudioCacheService.this.broadcastDeleted(from_uri, path);
              } else {
                AudioCacheService.this.broadcastFailure(from_uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
              }
            }
          })).execute(path);
          // The result of the delete comes later through the callback above.
          return true;
        }
        // The file is already missing on disk, so the entry is reset right away and no DELETED
        // broadcast is sent.
        this.cacheMap.setDownloaded(from_uri, false);
        this.cacheMap.setStatus(from_uri, CacheStatus.READY);
      }
      // Also reached when the entry has no path, in which case nothing is changed.
      return true;
    }
    return false;
  }

  /**
   * A plain download: no overwrite, no autoplay.
   */
  public boolean downloadFile(String from_url) {
    return this.download(from_url, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, is already in the cache with its file present,
   * or was handed to FileDownloader. Returns false for a null or empty URI, a missing map, or no
   * connection. force skips only the already-cached check.
   */
  public boolean download(final String from_uri, boolean force, final boolean autoplay, PendingIntent autoplay_intent) {
    if (this.isPending(from_uri)) {
      return true;
    } else {
      if (this.cacheMap != null && from_uri != null && from_uri.length() > 0) {
        if (!force && this.cacheMap.isCached(from_uri)) {
          String file = this.cacheMap.getPath(from_uri);
          // An entry marked cached whose file has been deleted from disk falls through and is
          // downloaded again.
          if (new File(file).exists()) {
            this.cacheMap.setStatus(from_uri, CacheStatus.READY);
            Intent i = new Intent();
            i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", from_uri);
            i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH", file);
            this.broadcastManager.sendBroadcast(i);
            return true;
          }
        }
        if (ConnectivityChecker.isOnline()) {
          // Counted only when handed to FileDownloader, whose reply ends the count.
          Notification notification = this.getNotificationBuilder().setContentText("").build();
          // Incremented before startForeground, so the service is foreground whenever the counter
          // is above zero.
          ++this.activeDownloads;
          this.startForeground(R.id.audio_download_notification, notification);
          CacheStatus status = CacheStatus.QUEUED;
          this.cacheMap.setStatus(from_uri, status);
          (new File(this.cacheMap.cacheDir())).mkdirs();
          // A fresh path is stored in the entry before the intent is built, so TO_PATH matches
          // what the map records.
          String to_path = this.cacheMap.newPath(from_uri);
          this.cacheMap.setPath(from_uri, to_path);
          Intent i = new Intent(this, FileDownloader.class);
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", from_uri);
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH", this.cacheMap.getPath(from_uri));
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.ACCEPT_HEADER", "audio/*");
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.AUTOPLAY", autoplay);
          // Lets the receiver tell whether the reply belongs to the current cache file or to one
          // switched away from since.
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.AUDIO_CACHE_FILENAME", this.currentFile);
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplay_intent != null) {
            i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.AUTOPLAY_INTENT", autoplay_intent);
          }

          // The downloader always gets false here, whatever force was; force only affects the
          // cache check above.
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.OVERWRITE", false);
          // A response typed text/html is refused, for example an error page returned in place of
          // audio.
          ArrayList<String> unacceptable_mime_types = new ArrayList<>();
          unacceptable_mime_types.add("text/html");
          i.putStringArrayListExtra("com.nordeto.taeyeonmusicofalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
          this.startService(i);
          // Marked pending only after the downloader is started; a second call for the same URI
          // then returns true at the top without starting again.
          this.addPending(from_uri);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Loads another cache file with MERGE_AND_DELETE. The loader receiver then merges the current
   * map into that file's map, makes the result current and deletes the old file. Files flagged not
   * found and the current file are skipped.
   */
  public void mergeAndDelete(String file) {
    if (file.length() > 0) {
      boolean notFound = false;
      if (file.length() > 0) {
        SharedPreferences settings = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings != null) {
          notFound = settings.getBoolean("notfound_" + file, false);
        }
      }
      if (!notFound && !file.equals(this.currentFile)) {
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME", file);
        loader.putExtra("com.nordeto.taeyeonmusicofalbum.extra.MERGE_AND_DELETE", true);
        this.startService(loader);
      }
    }
  }

  /**
   * Does nothing for an empty name or the file that is already current. If no file was set before,
   * the existing map is adopted under the new name. Otherwise the outgoing map is registered and
   * saved under its old name before switching without a merge. For example, going from "a" to "b"
   * saves the map as "a" and then adopts or loads "b".
   */
  public void setCurrentFile(String file) {
    if (file.length() > 0) {
      if (this.cacheMap != null) {
        if (file.equals(this.currentFile)) {
          return;
        }
        if (this.currentFile == null || this.currentFile.length() <= 0) {
          switchCache(file, true);
          return;
        }
        putCacheMap(this.currentFile, this.cacheMap);
        this.saveCache(this.currentFile);
      }
      // Also reached when cacheMap is null, in which case nothing is saved first.
      switchCache(file, false);
    }
  }

  /**
   * Falls back to CacheItem.empty() once the map has been cleared.
   */
  public CacheItem getCacheItem(String from_uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.getItem(from_uri);
    }
    return CacheItem.empty();
  }

  public boolean containsItem(String from_uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.hasItem(from_uri);
    }
    return false;
  }

  public boolean isCached(String from_uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.isCached(from_uri);
    }
    return false;
  }

  /**
   * Falls back to an empty string rather than null once the map has been cleared.
   */
  public String getCachedPath(String from_uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.getPath(from_uri);
    }
    return "";
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder wrapping this service instance.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must come before any receiver is registered or any broadcast is sent, since all of them use
    // the manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; earlier versions ignore the channel id
    // given to the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }

    // A map cleared by an earlier onDestroy, or the shared EMPTY placeholder, is replaced so that
    // later calls have a writable map.
    if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
      this.cacheMap = new AudioCacheMap(this.cacheListener);
    }

    this.cacheMap.eventCallback = this.statusCallback;
    // Each receiver is created and registered only if the field is null, so a repeated onCreate
    // does not register it twice.
    if (this.downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
      }
    }

    if (this.saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.nordeto.taeyeonmusicofalbum.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.nordeto.taeyeonmusicofalbum.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.nordeto.taeyeonmusicofalbum.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
        // Clears any stale in-flight save name, so the next save of any file can start.
        this.savingFile = "";
      }
    }

    if (this.loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.nordeto.taeyeonmusicofalbum.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.nordeto.taeyeonmusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.nordeto.taeyeonmusicofalbum.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.nordeto.taeyeonmusicofalbum.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
        // Same reset for loads, so a file left marked as loading can be requested again.
        this.loadingFile = "";
      }
    }

    if (this.updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.nordeto.taeyeonmusicofalbum.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.nordeto.taeyeonmusicofalbum.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.nordeto.taeyeonmusicofalbum.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
      }
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The action is matched against fixed strings; START does nothing beyond starting the service.
    String action = intent.getAction();
    if (action.equals("com.nordeto.taeyeonmusicofalbum.AudioCache.action.START")) {
    } else if (action.equals("com.nordeto.taeyeonmusicofalbum.AudioCache.action.SAVE_CACHE")) {
      String f = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME");
      // Without a FILENAME extra, the current file is used. A save with no name and no current
      // file falls through to startSaving, which ignores empty names.
      if ((f == null || f.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
        f = this.currentFile;
      }

      // With ONLY_IF_CHANGED set, the save runs only when isDirty is true; without it the save
      // always runs.
      if (!intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.extra.ONLY_IF_CHANGED", false) || this.isDirty()) {
        this.saveCache(f);
      }
    } else if (action.equals("com.nordeto.taeyeonmusicofalbum.AudioCache.action.LOAD_CACHE")) {
      String f = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME");
      if ((f == null || f.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
        f = this.currentFile;
      }

      this.startLoading(f);
    } else if (!action.equals("com.nordeto.taeyeonmusicofalbum.AudioCache.action.SET_ITEM")) {
      if (action.equals("com.nordeto.taeyeonmusicofalbum.AudioCache.action.DOWNLOAD")) {
        String from_uri = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI");
        boolean force = intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.extra.AUTOPLAY", false);
        PendingIntent autoplay_intent = intent.getParcelableExtra("com.nordeto.taeyeonmusicofalbum.extra.AUTOPLAY_INTENT");
        this.download(from_uri, force, autoplay, autoplay_intent);
      } else if (action.equals("com.nordeto.taeyeonmusicofalbum.AudioCache.action.DELETE")) {
        String from_uri = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI");
        this.deleteFile(from_uri);
      }
    }

    // The system will not restart the service with a null intent after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so no worker reply can reach the map while it is being
    // detached.
    if (this.downloaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFile = "";
    }

    if (this.loaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFile = "";
    }

    if (this.updaterReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    // Must run before cacheMap is cleared, because startSaving reads it.
    this.saveIfChanged();
    if (this.cacheMap != null) {
      // Detaches the map, which can stay in the static registry, from this instance's callbacks.
      this.cacheMap.eventCallback = null;
      this.cacheMap.fileDeleteListener = null;
    }

    this.cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }

  /**
   * Handles replies from AudioCacheUpdater, which records downloads that finished for a cache file
   * other than the current one. The replies use KEY for the source URI and PATH for the local
   * path.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.nordeto.taeyeonmusicofalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.PATH");
          // The autoplay intent travels with the updater request, because the downloader's extras
          // were copied into it. A cancelled PendingIntent is ignored.
          if (intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.extra.AUTOPLAY", false)) {
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.nordeto.taeyeonmusicofalbum.extra.AUTOPLAY_INTENT");
            if (autoplay_intent != null) {
              try {
                autoplay_intent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          // Only a pending key counts toward activeDownloads. Other keys just get a DOWNLOADED
          // broadcast.
          if (AudioCacheService.this.isPending(key)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(key);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.broadcastDownloaded(key, path);
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          } else {
            AudioCacheService.this.broadcastDownloaded(key, path);
          }
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.KEY");
        // A cancelled or failed update is dropped from the counters but not broadcast.
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          if (AudioCacheService.this.pendingDownloads != null) {
            AudioCacheService.this.pendingDownloads.remove(key);
            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
              AudioCacheService.this.pendingDownloads = null;
            }
          }

          AudioCacheService.this.activeDownloads--;
          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.KEY");
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          if (AudioCacheService.this.pendingDownloads != null) {
            AudioCacheService.this.pendingDownloads.remove(key);
            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
              AudioCacheService.this.pendingDownloads = null;
            }
          }

          AudioCacheService.this.activeDownloads--;
          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      }

    }
  }

  /**
   * Handles AudioCacheLoader replies for normal loads and for merge-and-delete loads; the
   * MERGE_AND_DELETE extra tells the two apart.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.nordeto.taeyeonmusicofalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String file = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME");
        if (file != null && file.length() > 0) {
          if (intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.extra.MERGE_AND_DELETE", false)) {
            // A merge targeting the current file is skipped, since the map would merge into
            // itself.
            if (!file.equals(AudioCacheService.this.currentFile)) {
              AudioCacheMap loadedMap = AudioCacheService.getCacheMap(file);
              if (loadedMap != null) {
                loadedMap.fileDeleteListener = AudioCacheService.this.cacheListener;
                loadedMap.eventCallback = AudioCacheService.this.statusCallback;
                // Entries of the current map are merged into the loaded map, and the combined map
                // becomes current.
                if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                  loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                }

                AudioCacheService.this.cacheMap = loadedMap;
                // Registered under the current file name, not the loaded name, so the next save
                // writes the combined entries to the current file.
                AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                // The merged cache file is no longer needed.
                File f = AudioCacheService.this.getFileStreamPath(file);
                String del_path = f.getAbsolutePath();
                if (f.exists()) {
                  (new FileDeleteTask(new FileDeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                    }
                  })).execute(del_path);
                }

                // Flagged so that mergeAndDelete will not load this file again.
                AudioCacheService.markNotFound(AudioCacheService.this, file);
                if (file.length() > 0 && AudioCacheService.cacheMaps != null) {
                  AudioCacheService.cacheMaps.remove(file);
                }

                // Marks the cache dirty so that the combined map gets saved.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastLoaded(file);
              }
            }
          } else if (file.equals(AudioCacheService.this.currentFile)) {
            // Adopts the map registered under the file and, when it is a different object, merges
            // the current entries into it.
            AudioCacheService.this.switchCache(file, true);
            if (file.equals(AudioCacheService.this.queuedFile)) {
              AudioCacheService.this.queuedFile = "";
            }

            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastLoaded(file);
            AudioCacheService.this.loadingFile = "";
          }
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME");
        // Only the load in flight is reported, and clearing loadingFile allows that file to be
        // requested again.
        if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
          AudioCacheService.this.broadcastCancelled(file);
          AudioCacheService.this.loadingFile = "";
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String file = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME");
        // During a merge, a missing file is only flagged, so later mergeAndDelete calls skip it;
        // no error is broadcast.
        if (intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.extra.MERGE_AND_DELETE", false)) {
          AudioCacheService.markNotFound(AudioCacheService.this, file);
        } else if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFile = "";
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME");
        // Errors during a merge are ignored, as are errors for files other than the one loading.
        if (!intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.extra.MERGE_AND_DELETE", false) && file != null && file.equals(AudioCacheService.this.loadingFile)) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFile = "";
        }
      }

    }
  }

  /**
   * Handles FileDownloader replies. A reply applies to the current map when it names the current
   * cache file, or when the current map already has an entry for the URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String file = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.AUDIO_CACHE_FILENAME");
      // False for downloads started under a cache file that has since been switched away from.
      boolean matches = file != null && file.equals(AudioCacheService.this.currentFile);
      if ("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String from_uri = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0 && (matches || AudioCacheService.this.cacheMap.hasItem(from_uri))) {
          String to_path = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH");
          AudioCacheService.this.cacheMap.setStatus(from_uri, CacheStatus.DOWNLOADING);
          // Marks the URI pending even if this service did not start it, so a later isPending
          // check counts it.
          AudioCacheService.this.addPending(from_uri);
          Intent i = new Intent();
          i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.DOWNLOADING");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", from_uri);
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH", to_path);
          AudioCacheService.this.broadcastManager.sendBroadcast(i);
        }
      }

      if ("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String from_uri = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI");
        boolean decrement = false;
        String to_path = null;
        if (from_uri != null && from_uri.length() > 0) {
          // The current map is updated when the download belongs to it or already has the entry.
          if (matches || AudioCacheService.this.cacheMap.hasItem(from_uri)) {
            to_path = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH");
            AudioCacheService.this.cacheMap.setDownloaded(from_uri, true);
            AudioCacheService.this.cacheMap.setStatus(from_uri, CacheStatus.DOWNLOADED);
            if (intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.extra.AUTOPLAY", false)) {
              PendingIntent autoplay_intent = intent.getParcelableExtra("com.nordeto.taeyeonmusicofalbum.extra.AUTOPLAY_INTENT");
              if (autoplay_intent != null) {
                try {
                  autoplay_intent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // The counter is decremented only for downloads this service counted, which keeps
            // activeDownloads from dropping for unrelated replies.
            if (matches || AudioCacheService.this.isPending(from_uri)) {
              decrement = true;
            }

            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(from_uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }

            AudioCacheService.this.broadcastDownloaded(from_uri, to_path);
            if (decrement) {
              AudioCacheService.this.activeDownloads--;
              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }

          // Downloads started for another cache file are recorded in that file.
          if (!matches) {
            // Can run in addition to the update above, when the entry exists in the current map
            // but the download belonged to another file.
            to_path = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH");
            if (file != null && !file.isEmpty() && from_uri != null && !from_uri.isEmpty() && to_path != null && !to_path.isEmpty()) {
              Intent i = new Intent("com.nordeto.taeyeonmusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Carries the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, through
                // to the updater and its SAVED reply.
                i.putExtras(intent.getExtras());
              }

              i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.AUDIO_CACHE_FILENAME", file);
              i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.KEY", from_uri);
              i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.PATH", to_path);
              ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
          }
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String from_uri = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0 && (matches || AudioCacheService.this.cacheMap.hasItem(from_uri))) {
          long progress = intent.getLongExtra("com.nordeto.taeyeonmusicofalbum.extra.PROGRESS_BYTES", 0L);
          long total = intent.getLongExtra("com.nordeto.taeyeonmusicofalbum.extra.TOTAL_BYTES", 0L);
          String to_path = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH");
          String fname = "";
          if (to_path != null) {
            // A backslash is tried only when there is no slash. For example, "/cache/a/song.mp3"
            // gives "song.mp3", and a path with neither separator is used whole.
            int slpos = to_path.lastIndexOf('/');
            if (slpos < 0) {
              slpos = to_path.lastIndexOf('\\');
            }

            if (slpos >= 0) {
              // Only the file name is shown as the notification text.
              fname = to_path.substring(slpos + 1);
            } else {
              fname = to_path;
            }
          }

          // The byte counts are cast to int for the progress bar; a total of 0 gives an empty bar.
          Notification n = AudioCacheService.this.getNotificationBuilder().setContentText(fname).setProgress((int) total, (int) progress, false).build();
          AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String from_uri = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0 && (matches || AudioCacheService.this.cacheMap.hasItem(from_uri))) {
          AudioCacheService.this.cacheMap.setStatus(from_uri, CacheStatus.CANCELLED);
          // As with DOWNLOADED, only counted downloads lower the counter, and the counter's
          // reaching zero triggers a save if dirty.
          if (matches || AudioCacheService.this.isPending(from_uri)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(from_uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }

            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.ERROR".equals(action)) {
        String from_uri = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0 && (matches || AudioCacheService.this.cacheMap.hasItem(from_uri))) {
          AudioCacheService.this.cacheMap.setStatus(from_uri, CacheStatus.ERROR);
          String msg = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.ERROR_MESSAGE");
          // A supplied message is forwarded with the URI; otherwise the plain error broadcast
          // without details is sent.
          if (msg != null && msg.length() > 0) {
            Intent i = new Intent();
            i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.ERROR_MESSAGE", msg);
            i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILE", from_uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(i);
          } else {
            AudioCacheService.this.broadcastError();
          }

          if (matches || AudioCacheService.this.isPending(from_uri)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(from_uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }

            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }

    }
  }

  /**
   * Handles AudioCacheSaver replies. Only a reply for savingFile is acted on. Each of the three
   * outcomes clears savingFile and then starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.nordeto.taeyeonmusicofalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String file = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME");
        if (file != null && file.equals(AudioCacheService.this.savingFile)) {
          // A save started after the last change makes isDirty false; changes made while it ran
          // keep the cache dirty.
          AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
          Intent i = new Intent();
          i.setAction("com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME", file);
          AudioCacheService.this.broadcastManager.sendBroadcast(i);
          AudioCacheService.this.savingFile = "";
          // A load queued behind this save starts only after the save has replied, so the two do
          // not overlap.
          if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
            AudioCacheService.this.startLoading(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME");
        if (file != null && file.equals(AudioCacheService.this.savingFile)) {
          // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty and
          // saveIfChanged will try again.
          AudioCacheService.this.broadcastCancelled(file);
          AudioCacheService.this.savingFile = "";
          if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
            AudioCacheService.this.startLoading(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      } else if ("com.nordeto.taeyeonmusicofalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FILENAME");
        if (file != null && file.equals(AudioCacheService.this.savingFile)) {
          // As with a cancel, a failed save leaves the cache dirty.
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.savingFile = "";
          if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
            AudioCacheService.this.startLoading(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      }

    }
  }
}
