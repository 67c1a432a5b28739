/*
 * Robolectric tests of Audio471013 that run Audio471013_PlaylistManager's requests by hand through
 * TestSupport, so each request runs at a known point. Each test starts with no current playlist
 * and no registered cache map, and closes its screens afterwards. They cover building, saving and
 * reloading the playlist, cancelling a load when the screen closes, the art and list views, and
 * downloading and deleting a cached track against a local HTTP server.
 */
package com.nordeto.taeyeonmusicofalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/** The path that the six screens share, through Audio471013. */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    private static final String MANAGER = "com.nordeto.taeyeonmusicofalbum.Audio471013.PlaylistManager";

    @Before
    public void reset() {
        // Static state lasts between tests in one JVM, so the current playlist and the cache map
        // registration are both set to null first.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("Audio471013.cache", null);
    }

    @After
    public void close() {
        Screens.close();
    }

    /** Runs the next request that the screen sent its manager. */
    private static void runManager() {
        Intent request = TestSupport.nextStarted(Audio471013_PlaylistManager.class);
        TestSupport.handle(Audio471013_PlaylistManager.class, request);
    }

    @Test
    public void firstOpenBuildsAndSavesThePlaylistThenReopenLoadsIt() throws Exception {
        Context context = TestSupport.context();
        ActivityController<Audio471013> first = Screens.open(Audio471013.class);
        // Opening the screen leads to two manager requests before the rows and the playlist file
        // appear.
        runManager();
        runManager();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), Screens.rows(first.get()));
        assertTrue(context.getFileStreamPath("Audio471013.playlist").exists());
        Screens.row(first.get(), 0).performClick();
        assertTrue(shadowOf(first.get()).getDialogById(3) instanceof ProgressDialog);
        TestSupport.await(() -> shadowOf(first.get()).getDialogById(2) != null);
        // The manager is done (SAVED): closing sends no CANCEL.
        first.destroy();
        assertNull(TestSupport.nextStarted(Audio471013_PlaylistManager.class));

        // Clearing the current playlist makes the reopened screen read the file saved above.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audio471013> again = Screens.open(Audio471013.class);
        runManager();
        // One request is enough to load the saved file, and no second one is sent.
        assertNull(TestSupport.nextStarted(Audio471013_PlaylistManager.class));
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), Screens.rows(again.get()));
        // The status that the manager publishes while it loads.
        context.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "LOADING").commit();
        // Only a manager that is not done gets CANCEL when the screen closes, so the status is set
        // to LOADING first.
        again.destroy();
        assertEquals(MANAGER + ".action.CANCEL",
                TestSupport.nextStarted(Audio471013_PlaylistManager.class).getAction());
    }

    @Test
    public void albumArtIsLoadedWithGlideAndTracksListInTheDetachingRecyclerView() throws Exception {
        Audio471013 screen = Screens.open(Audio471013.class).get();
        ImageView art = screen.findViewById(R.id.album_art);
        assertTrue(art instanceof AspectRatioImageView);
        // The art is loaded off the main thread, so the test waits for the drawable.
        TestSupport.await(() -> art.getDrawable() != null);
        assertTrue(screen.findViewById(R.id.tracks) instanceof DetachingRecyclerView);
    }

    @Test
    public void longPressDownloadsIntoTheScreensCacheAndLongPressAgainDeletes() throws Exception {
        byte[] audio = "not really audio".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which getAddress then gives for the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Sending the exact length gives the fetcher a known total.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            assertTrue("the cache downloads only while an interface besides loopback is up",
                    ConnectivityChecker.isOnline());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            Playlist playlist = new Playlist("Audio471013", "Album 471013");
            playlist.files = new String[] {url};
            playlist.titles = new String[] {"Served"};
            playlist.descriptions = new String[] {"From the test server"};
            playlist.trackTypes = new String[] {"audio/mpeg"};
            // The playlist is saved before the screen opens, so the manager's single request loads
            // it.
            new Playlist.PlaylistLoader(playlist).save(TestSupport.context(), "Audio471013.playlist");
            Audio471013 screen = Screens.open(Audio471013.class).get();
            runManager();
            Screens.row(screen, 0).performLongClick();
            // The long press starts FileDownloader; running it writes the file and sets the row's
            // path.
            TestSupport.handle(FileDownloader.class, TestSupport.nextStarted(FileDownloader.class));
            String path = screen.items.get(0).path;
            assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
            // Running the queued AudioCacheSaver request writes the cache file that is read back
            // below.
            TestSupport.handle(AudioCacheSaver.class, TestSupport.nextStarted(AudioCacheSaver.class));
            // A separate map read from disk shows that the save reached the file, not just the
            // registered map.
            AudioCacheMap saved = new AudioCacheMap(null);
            saved.read(TestSupport.context(), "Audio471013.cache");
            assertTrue(saved.isCached(url));
            assertEquals(path, saved.getPath(url));

            Screens.row(screen, 0).performLongClick();
            // Deletion runs in the background, so the test waits for the row's path to clear
            // before it checks the file.
            TestSupport.await(() -> screen.items.get(0).path.isEmpty());
            assertFalse(new File(path).exists());
        } finally {
            server.stop(0);
        }
    }
}
