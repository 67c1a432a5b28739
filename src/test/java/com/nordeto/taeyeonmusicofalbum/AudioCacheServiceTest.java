/*
 * Exercises AudioCacheService under Robolectric: switching between and saving named cache files,
 * downloading from a local FileDownloaderTest.Server, cancelling, deleting, merging older files,
 * and AudioCacheMap's path naming and merging. The service is created and bound once per test. Its
 * IntentService helpers (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater, FileDownloader) are
 * only recorded when started, and run takes the next recorded start and handles it in the calling
 * thread, so each test decides exactly when loads, saves and downloads happen. record collects
 * local broadcasts by action for order checks.
 */
package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.FileDownloaderTest.EXTRA;
import static com.nordeto.taeyeonmusicofalbum.FileDownloaderTest.actions;
import static com.nordeto.taeyeonmusicofalbum.TestSupport.context;
import static com.nordeto.taeyeonmusicofalbum.TestSupport.nextStarted;
import static com.nordeto.taeyeonmusicofalbum.TestSupport.record;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.taeyeonmusicofalbum.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This prefix is shared by the service's actions, its extras' neighbours and its broadcasts.
     */
    private static final String CACHE = "com.nordeto.taeyeonmusicofalbum.AudioCache.";
    private static final String SENT = CACHE + "broadcast.";
    /**
     * SONG and OTHER serve only as cache keys; tests that really download use server.url instead.
     */
    private static final String SONG = "http://127.0.0.1/album/song.mp3";
    private static final String OTHER = "http://127.0.0.1/album/other.mp3";
    /**
     * This is only a recorded path; no file is created there.
     */
    private static final String PATH = "/music/song.mp3";

    private FileDownloaderTest.Server server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        server = new FileDownloaderTest.Server();
        // Only create is run, so onCreate has set up the service before it is bound.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // As the screens bind it.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // The broadcast manager and the registry of maps outlive a test.
        controller.destroy();
        server.stop();
        // These are every cache file name the tests use; setting each to null empties the static
        // map registry before the next test.
        for (String file : new String[] {"first.cache", "second.cache", "old.cache", "missing.cache"}) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    /** Writes a cache file with one downloaded entry. */
    private static void writeCache(String file, String uri, String path) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        cache(map, uri, path);
        map.write(context(), file);
    }

    /**
     * A fresh map reads what is actually on disk, apart from whatever the service holds in memory.
     */
    private static AudioCacheMap readCache(String file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.read(context(), file);
        return map;
    }

    /**
     * This leaves an entry the way a finished download does: with a path and the downloaded flag
     * set.
     */
    private static void cache(AudioCacheMap map, String uri, String path) {
        map.setPath(uri, path);
        map.setDownloaded(uri, true);
    }

    /** Runs the next recorded start of this service. */
    private static void run(Class<? extends IntentService> started) {
        TestSupport.handle(started, nextStarted(started));
    }

    /**
     * setCurrentFile only starts a loader, so running it straight away makes the file's entries
     * present before the test goes on.
     */
    private void load(String file) {
        service.setCurrentFile(file);
        run(AudioCacheLoader.class);
    }

    /** A new file in the cache folder, held as the uri's downloaded copy. */
    private File cached(String uri, String name) throws IOException {
        // The file is made inside the map's own cache folder, so deletion and merging act on a
        // real file.
        File file = new File(service.cacheMap.cacheDir(), name);
        // The name may include a subfolder, as "other/song.mp3" does, and the cache folder may not
        // exist yet.
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file is already there, which would mean an earlier
        // test left it behind.
        assertTrue(file.createNewFile());
        cache(service.cacheMap, uri, file.getPath());
        service.setStatus(uri, CacheStatus.DOWNLOADED);
        return file;
    }

    @Test
    public void setCurrentFileLoadsSavesAndSwitchesBack() throws IOException {
        // Only LOADED and SAVED are recorded, so the final check sees how many of each the whole
        // switch sequence broadcast.
        List<Intent> received = record(SENT + "LOADED", SENT + "SAVED");
        writeCache("first.cache", SONG, PATH);
        // Collected before the first cache file is set, then merged into it.
        service.setStatus(OTHER, CacheStatus.QUEUED);
        load("first.cache");
        assertTrue(service.isCached(SONG));
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(OTHER).status);
        // Switching starts a saver for first.cache and a loader for second.cache, and they are run
        // in that order.
        service.setCurrentFile("second.cache");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        // second.cache has no entries, so SONG is no longer cached.
        assertFalse(service.isCached(SONG));
        // Reading the saved file shows that the saver wrote the loaded entry and the merged QUEUED
        // entry together.
        AudioCacheMap saved = readCache("first.cache");
        assertEquals(PATH, saved.getPath(SONG));
        assertTrue(saved.isCached(SONG));
        assertEquals(CacheStatus.QUEUED, saved.getStatus(OTHER));
        // No loader runs after this switch, yet the path is back, so the map for first.cache
        // stayed in memory.
        service.setCurrentFile("first.cache");
        assertEquals(PATH, service.getCachedPath(SONG));
        // Exactly one LOADED and then one SAVED were broadcast over the whole sequence.
        assertEquals(List.of("LOADED", "SAVED"), actions(received));
    }

    @Test
    public void saveAndLoadCacheIntents() throws Exception {
        load("first.cache");
        service.setStatus(OTHER, CacheStatus.QUEUED);
        // The SAVE_CACHE intent only records an AudioCacheSaver start; nothing is written until
        // run handles it.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        // A change while the save runs, a moment after it started, keeps the cache changed.
        Thread.sleep(10);
        service.setStatus(SONG, CacheStatus.QUEUED);
        run(AudioCacheSaver.class);
        assertEquals(CacheStatus.QUEUED, readCache("first.cache").getStatus(OTHER));
        // With ONLY_IF_CHANGED a saver is still started, because the change to SONG came after the
        // first save began.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull(nextStarted(AudioCacheSaver.class));
        // Overwriting the file on disk makes it possible to tell whether LOAD_CACHE really reads
        // it again.
        writeCache("first.cache", SONG, PATH);
        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 3);
        run(AudioCacheLoader.class);
        assertEquals(PATH, service.getCachedPath(SONG));
        // After the reload, OTHER's in-memory QUEUED status is still there, so loading merges into
        // the map and does not replace it.
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(OTHER).status);
    }

    @Test
    public void downloadFillsTheCacheThenEndsItsNotificationAndSaves() throws IOException {
        load("first.cache");
        List<Intent> received = record(SENT + "STATUS_CHANGE", SENT + "DOWNLOADING", SENT + "DOWNLOADED");
        // The notification as each PROGRESS left it (the service's receiver comes first).
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(FileDownloaderTest.SENT + "PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The snapshot is taken inside the receiver, so it holds the notification as the
                // service's receiver just set it.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        // The served file is 1000 bytes, which the file length check below confirms.
        String uri = server.url("/1000/track.mp3");
        // The call returns true once the download has been handed to FileDownloader; that start is
        // only recorded.
        assertTrue(service.download(uri, false, false, null));
        run(FileDownloader.class);
        List<String> events = actions(received);
        // Each action gets its STATUS extra appended, so the order and the status values are
        // checked in one list.
        for (int i = 0; i < events.size(); i++) {
            events.set(i, events.get(i) + " " + received.get(i).getStringExtra(EXTRA + "STATUS"));
        }
        // Only STATUS_CHANGE carries a STATUS extra; DOWNLOADING and DOWNLOADED carry none, hence
        // "null".
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING null", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED null"), events);
        File file = new File(service.cacheMap.cacheDir(), "track.mp3");
        assertEquals(1000, file.length());
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), service.getCachedPath(uri));
        // The first PROGRESS already shows all 1000 bytes in the notification's progress extra.
        assertEquals(1000, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        // Once the download ends the notification is removed.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // A finished download queues a save of the current cache file.
        assertEquals("first.cache", nextStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadOfCachedEmptyOrFailingUri() throws IOException {
        load("first.cache");
        List<Intent> received = record(SENT + "ALREADY_IN_CACHE", SENT + "ERROR");
        cached(SONG, "song.mp3");
        // For a uri that is already cached the call returns true and only broadcasts
        // ALREADY_IN_CACHE.
        assertTrue(service.download(SONG, false, false, null));
        // An empty uri is refused and returns false.
        assertFalse(service.download("", false, false, null));
        assertNull(nextStarted(FileDownloader.class));
        // Nothing was handed to the downloader, so nothing is shown as downloading.
        assertNull(shadowOf(service).getLastForegroundNotification());
        String failing = server.url("/error/track.mp3");
        // The DOWNLOAD action takes its uri from the FROM_URI extra; the "/error" path makes the
        // server fail the request.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", failing), 0, 1);
        run(FileDownloader.class);
        assertEquals(List.of("ALREADY_IN_CACHE", "ERROR"), actions(received));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(failing).status);
    }

    @Test
    public void cancelDownloadWhileItRuns() throws InterruptedException {
        // CANCELLED is sent under the downloader's own prefix, not the cache service's.
        List<Intent> ended = record(FileDownloaderTest.SENT + "CANCELLED");
        String uri = server.url("/held/track.mp3");
        service.download(uri, false, false, null);
        // A separate downloader instance is built so its onStartCommand can be driven by hand
        // while a download is held open.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        server.hold(downloader.get(), nextStarted(FileDownloader.class));
        // Cancelling starts the downloader a second time, and that start is delivered while the
        // first download is still running.
        service.cancelDownload(uri);
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Android destroys the downloader after its stopSelf; then the download ends.
        downloader.destroy();
        server.release.release();
        // The wait ends only when a CANCELLED broadcast carrying TO_PATH arrives.
        TestSupport.await(() -> ended.stream().anyMatch(intent -> intent.hasExtra(EXTRA + "TO_PATH")));
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        // The partly written file at the cached path is gone after the cancel.
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void deleteFileRemovesTheCopyOrReportsWhyNot() throws Exception {
        List<Intent> received = record(SENT + "DELETED", SENT + "ERROR");
        File file = cached(SONG, "song.mp3");
        // Deletion runs off the calling thread, so the test waits for the broadcast before it
        // checks the file.
        assertTrue(service.deleteFile(SONG));
        TestSupport.await(() -> received.size() == 1);
        assertFalse(file.exists());
        // After deletion the entry goes back to READY and no longer counts as cached.
        assertEquals(CacheStatus.READY, service.getCacheItem(SONG).status);
        assertFalse(service.isCached(SONG));
        // A folder that is not empty cannot be deleted.
        File folder = cached(OTHER, "other/song.mp3").getParentFile();
        // OTHER's path is pointed at the folder that holds song.mp3, so deleting that path must
        // fail.
        service.cacheMap.setPath(OTHER, folder.getPath());
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", OTHER), 0, 1);
        TestSupport.await(() -> received.size() == 2);
        assertEquals(List.of("DELETED", "ERROR"), actions(received));
        // The error message is the unable_to_delete_file string formatted with the folder's path.
        assertEquals(context().getString(R.string.unable_to_delete_file, folder.getPath()), received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void mergeAndDeleteTakesAnOlderFileInOnce() throws Exception {
        load("first.cache");
        // This in-memory QUEUED status must survive the merge.
        service.setStatus(OTHER, CacheStatus.QUEUED);
        writeCache("old.cache", SONG, PATH);
        // mergeAndDelete starts a loader that merges old.cache into the current map.
        service.mergeAndDelete("old.cache");
        run(AudioCacheLoader.class);
        assertEquals(PATH, service.getCachedPath(SONG));
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(OTHER).status);
        File old = context().getFileStreamPath("old.cache");
        // The old file is deleted some time after the merge, so the test waits for it.
        TestSupport.await(() -> !old.exists());
        // A file that does not exist still starts one loader.
        service.mergeAndDelete("missing.cache");
        run(AudioCacheLoader.class);
        // Asking again for either name starts no loader, so each name is taken in only once.
        service.mergeAndDelete("old.cache");
        service.mergeAndDelete("missing.cache");
        assertNull(nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAPreviousCacheFileIsRecordedThereAndAutoplays() throws IOException {
        load("first.cache");
        String uri = server.url("/1000/track.mp3");
        // autoplay is set, with a PendingIntent that broadcasts test.AUTOPLAY when playback should
        // start.
        service.download(uri, false, true, PendingIntent.getBroadcast(context(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        // The download intent is taken before the switch, so the download belongs to first.cache.
        Intent download = nextStarted(FileDownloader.class);
        // Switching files before the download runs makes its result belong to a file that is no
        // longer current.
        service.setCurrentFile("second.cache");
        TestSupport.handle(FileDownloader.class, download);
        // AudioCacheUpdater writes the result into first.cache on disk.
        run(AudioCacheUpdater.class);
        // The current second.cache map does not get the entry.
        assertFalse(service.isCached(uri));
        AudioCacheMap first = readCache("first.cache");
        assertEquals(new File(first.cacheDir(), "track.mp3").getPath(), first.getPath(uri));
        assertTrue(first.isCached(uri));
        // Switching back makes the entry written to first.cache visible again.
        service.setCurrentFile("first.cache");
        assertTrue(service.isCached(uri));
        assertTrue(actions(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).contains("AUTOPLAY"));
    }

    @Test
    public void mapNewPathIsNamedFromTheUriAndNotTaken() throws IOException {
        // A map with no listener, used on its own without the service.
        AudioCacheMap map = new AudioCacheMap(null);
        File folder = new File(map.cacheDir());
        // The new path is the uri's last segment inside the cache folder.
        assertEquals(new File(folder, "song.mp3").getPath(), map.newPath(SONG));
        assertTrue(folder.mkdirs() && new File(folder, "song.mp3").createNewFile());
        // song.mp3 exists on disk and song-1.mp3 is claimed by another entry, so the next free
        // name is song-2.mp3.
        cache(map, OTHER, new File(folder, "song-1.mp3").getPath());
        assertEquals(new File(folder, "song-2.mp3").getPath(), map.newPath(SONG));
    }

    @Test
    public void mapMergeFromKeepsItsDownloadedCopyAndDeletesTheOther() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The listener records each deletion as "uri path success".
        AudioCacheMap map = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        AudioCacheMap other = new AudioCacheMap(null);
        File mine = cached(SONG, "mine.mp3");
        File theirs = new File(mine.getParent(), "theirs.mp3");
        assertTrue(theirs.createNewFile());
        cache(map, SONG, mine.getPath());
        cache(other, SONG, theirs.getPath());
        map.setStatus(OTHER, CacheStatus.QUEUED);
        cache(other, OTHER, "/music/other.mp3");
        // Both maps hold SONG: this map keeps its own copy and deletes the other's. OTHER, which
        // is only QUEUED here, takes the other map's downloaded entry.
        map.mergeFrom(other);
        assertEquals(mine.getPath(), map.getPath(SONG));
        assertTrue(mine.exists() && !theirs.exists());
        assertTrue(map.isCached(OTHER));
        // Only the other map's file was deleted, and the deletion reported success.
        assertEquals(List.of(SONG + " " + theirs + " true"), deleted);
    }
}
