/*
 * Drives the album screens under Robolectric. open binds a fresh AudioCacheService for each screen
 * and queues a closer, and close runs and clears those closers. Callers must therefore call close
 * after open; checkTrackInfo does so in its finally block. tap depends on dialog id 3 being the
 * progress dialog and id 2 the info dialog. checkTrackInfo runs three taps, then checks the
 * manager intents the screen starts and cancels.
 */
package com.nordeto.taeyeonmusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/**
 * Opens the album screens as Android would, and the track info check that each screen runs
 * through its own callbacks.
 */
final class Screens {
    /**
     * Static, so screens opened in one test stay listed until close runs.
     */
    private static final List<Runnable> closers = new ArrayList<>();

    private Screens() {
    }

    /** Opens the screen with the audio cache service bound to it. */
    static <T extends AlbumActivity> ActivityController<T> open(Class<T> screen) {
        Application application = RuntimeEnvironment.getApplication();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // Any bindService to AudioCacheService then receives this service's binder.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), cache.get().onBind(null));
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Runs pending work, so the screen is settled before it is returned.
        TestSupport.idle();
        closers.add(() -> {
            // A test may already have destroyed the screen, as checkTrackInfo does, so it is not
            // destroyed twice.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
            cache.destroy();
        });
        return controller;
    }

    /**
     * Closes the screens opened and their cache services: the LocalBroadcastManager outlives a
     * test, and their receivers would answer the next test's broadcasts.
     */
    static void close() {
        closers.forEach(Runnable::run);
        closers.clear();
    }

    /** The titles in the screen's list, as laid out. */
    static List<String> rows(AlbumActivity screen) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is taken to be a TextView, in layout order.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Counts laid-out children, not adapter positions.
     */
    static View row(AlbumActivity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(position);
    }

    /** Taps the track, waits for the progress dialog to go and returns what dialog 2 says. */
    private static String tap(AlbumActivity screen, AudioItem item) throws InterruptedException {
        screen.showTrackInfo(item);
        // The progress dialog must already be up when showTrackInfo returns.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        TestSupport.await(() -> shadowOf(screen).getDialogById(3) == null);
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        // Returns null if dialog 2 was never shown or has been dismissed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * The three outcomes of a tap: an unreadable track (toast), a track without a file entry
     * (title and the screen's last field only) and a tagged cached track; then closing the
     * screen while its manager expands sends CANCEL. The screen shows genreOrYear ("Pop" or
     * "2015"), then lastField of the item; its load callback keeps the title in failingId.
     */
    static <T extends AlbumActivity> void checkTrackInfo(Class<T> screenClass, String genreOrYear,
            Function<AudioItem, String> lastField, Function<T, String> failingId) throws Exception {
        ActivityController<T> controller = open(screenClass);
        T screen = controller.get();
        try {
            AudioItem unreadable = new AudioItem("Broken", "Cannot be read", "http://127.0.0.1/broken.mp3", "");
            // Registers an exception for this URL's data source, so reading its metadata fails.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.url, new HashMap<>()),
                    new IllegalArgumentException());
            assertNull(tap(screen, unreadable));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertEquals("Broken", failingId.apply(screen));

            // No URL and no path, so there is no file to read.
            AudioItem noFile = new AudioItem("Silence", "No file", "", "");
            String last = lastField.apply(noFile);
            // An empty last field leaves only the title.
            assertEquals(last.isEmpty() ? "Silence" : "Silence\n" + last, tap(screen, noFile));
            assertEquals("Silence", failingId.apply(screen));

            AudioItem tagged = new AudioItem("Song", "About the song", "http://127.0.0.1/song.mp3", "/music/song.mp3");
            // The metadata is registered for the cached path, not the URL, so the info must be
            // read from the cached copy.
            DataSource cachedCopy = DataSource.toDataSource(tagged.path);
            ShadowMediaMetadataRetriever.addMetadata(cachedCopy, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(cachedCopy, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(cachedCopy, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
            ShadowMediaMetadataRetriever.addMetadata(cachedCopy, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
            String info = String.join("\n", "Song", "Artist", "Album", genreOrYear, lastField.apply(tagged));
            assertEquals(info, tap(screen, tagged));
            TextView infoLine = screen.findViewById(R.id.track_info);
            assertEquals(View.VISIBLE, infoLine.getVisibility());
            assertEquals(info, infoLine.getText().toString());

            String manager = "com.nordeto.taeyeonmusicofalbum." + screenClass.getSimpleName() + ".PlaylistManager";
            Class<? extends Service> managerClass =
                    Class.forName(screenClass.getName() + "_PlaylistManager").asSubclass(Service.class);
            // Opening the screen started a LOAD.
            assertEquals(manager + ".action.LOAD", TestSupport.nextStarted(managerClass).getAction());
            // The status that the manager publishes while it expands.
            screen.getSharedPreferences(manager, 0).edit().putString("STATUS", "EXPANDING").commit();
            // Destroying the screen while the status says EXPANDING must send CANCEL.
            controller.destroy();
            assertEquals(manager + ".action.CANCEL", TestSupport.nextStarted(managerClass).getAction());
        } finally {
            close();
        }
    }
}
