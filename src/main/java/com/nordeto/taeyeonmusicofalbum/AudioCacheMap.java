/*
 * Keeps the cache entries of one file, keyed by source uri, and converts them to and from JSON in
 * the app's private storage. Setters create an entry on first use, while getters fall back to a
 * fresh default entry, so callers never get null; only setStatus notifies eventCallback. newPath
 * names downloads under the public Music directory, and mergeFrom joins two maps, deleting a
 * duplicate downloaded file and reporting it to fileDeleteListener.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, by source uri. Its saved form is a JSON object with one
 * member per uri: {"path": ..., "downloaded": ..., "status": ...}.
 */
public class AudioCacheMap {
    interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public FileDeleteListener fileDeleteListener;
    public CacheEventSink.CacheEventCallback eventCallback;
    // Read by the saver's worker thread while the service changes it on the main thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    /**
     * computeIfAbsent creates the entry atomically, so concurrent setters on one key edit the same
     * object; a null key throws, since ConcurrentHashMap allows no null keys.
     */
    private CacheItem item(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /**
     * A null or unknown key gets a new default entry (READY, path "", not downloaded); changes
     * made to it are not stored in the map.
     */
    CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry is updated before the callback runs, so a listener that reads the map sees the new
     * status.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (eventCallback != null) {
            eventCallback.onStatusChanged(key, status);
        }
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    String cacheDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "taeyeonmusicofalbum").getAbsolutePath();
    }

    /**
     * A file in cacheDir named from the uri, with a number added while that name is taken on disk
     * or by another entry.
     */
    String newPath(String key) {
        // The name comes from the uri's last segment: for .../track.mp3 the first try is
        // track.mp3, then track-1.mp3, track-2.mp3 and so on.
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        // A leading dot (dot == 0) counts as no extension, so ".mp3" is followed by ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(cacheDir(), name);
        // Checking the entries as well covers paths already given to other keys whose file is not
        // on disk yet.
        for (int n = 1; file.exists() || isPathUsed(file.getAbsolutePath()); n++) {
            file = new File(cacheDir(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies in the other map's entries. Where both hold a downloaded copy of a uri, this map's is
     * kept and the other's file is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        // An entry that is absent or not downloaded here is replaced by the other map's CacheItem
        // object itself, which both maps then share.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine == null || !mine.downloaded) {
                items.put(entry.getKey(), theirs);
            } else if (theirs.downloaded && !theirs.path.equals(mine.path)) {
                // Reached only when both entries are downloaded at different paths; the other's
                // file is deleted and its entry is not taken. Equal paths mean one file, which is
                // kept.
                boolean success = new File(theirs.path).delete();
                if (fileDeleteListener != null) {
                    fileDeleteListener.onFileDeleted(entry.getKey(), theirs.path, success);
                }
            }
        }
    }

    void read(Context context, String file) throws IOException {
        // IO errors, including FileNotFoundException for a missing file, propagate unchanged;
        // entries that are read overwrite entries with the same key, and other entries stay.
        try (InputStream in = context.openFileInput(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.downloaded = entry.getBoolean("downloaded");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown as IOException like malformed JSON; entries put before the bad one stay
                // in the map.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    void write(Context context, String file) throws IOException {
        // MODE_PRIVATE replaces the file's content; ConcurrentHashMap's iterator does not throw
        // when another thread changes the map, but it may miss those changes.
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("path", entry.getValue().path);
                item.put("downloaded", entry.getValue().downloaded);
                // progress is not written, so every entry in a map that has been read starts at 0.
                item.put("status", entry.getValue().status.name());
                json.put(entry.getKey(), item);
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
