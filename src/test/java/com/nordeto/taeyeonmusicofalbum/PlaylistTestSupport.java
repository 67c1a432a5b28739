/*
 * Holds test bodies that every playlist manager's test class inherits, along with the run helper
 * they share. A subclass passes its manager's class, its load-intent factory, a getter and setter
 * for the current playlist, a status summary and four array resource ids. The constructor derives
 * the screen id from the first 11 characters of the manager's simple name. That id sets the action
 * and broadcast prefix, and the same prefix without its final dot names the status preferences.
 * Each run makes a fresh manager, can first pass it a CANCEL, then handles one intent and returns
 * the broadcasts summed up in one line.
 */
package com.nordeto.taeyeonmusicofalbum;

import static java.util.Arrays.asList;
import static java.util.Arrays.deepToString;
import static java.util.Arrays.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The jobs that the six playlist managers share, run on one of them through its own intents, as
 * the screens send them; each broadcast is summed up as its name and its status, file name and
 * playlist id extras. Each manager's test class names its manager's members.
 */
@RunWith(RobolectricTestRunner.class)
abstract class PlaylistTestSupport {
    /**
     * Extras use one key prefix for all managers, while actions and broadcasts use the per-screen
     * prefix.
     */
    private static final String EXTRA = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.";
    private static final String MAX_AGE = EXTRA + "MAX_AGE_MILLISECS";
    private static final long DAY = 86_400_000L;
    private final Class<? extends IntentService> manager;
    private final String id;
    private final String prefix;
    private final Function<String, Intent> createLoadIntent;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<String> statusHelpers;
    /**
     * Resource ids in order: files, titles, descriptions, track types, as intent() and expanded()
     * read them.
     */
    private final int[] arrays;

    /** statusHelpers: the stored status and what isLoading, isSaving and isExpanding answer. */
    PlaylistTestSupport(Class<? extends IntentService> manager, Function<String, Intent> createLoadIntent,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent, Supplier<String> statusHelpers, int... arrays) {
        this.manager = manager;
        // "Audio471013_PlaylistManager" gives "Audio471013".
        id = manager.getSimpleName().substring(0, 11);
        // The prefix ends with a dot, so actions and broadcasts can be appended directly.
        prefix = "com.nordeto.taeyeonmusicofalbum." + id + ".PlaylistManager.";
        this.createLoadIntent = createLoadIntent;
        this.current = current;
        this.setCurrent = setCurrent;
        this.statusHelpers = statusHelpers;
        this.arrays = arrays;
    }

    static ContextWrapper app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void expandWithSaveThenLoadGivesItBack() {
        expandWithSaveThenLoad(source(), expanded(source()));
    }

    @Test
    public void loadSaveAndExpandSayWhyTheyFailed() throws IOException {
        failJobs();
    }

    @Test
    public void cancelLeavesTheCurrentPlaylist() {
        cancelJobs();
    }

    /**
     * The playlist id equals the manager's id, so the PLAYLIST_EXPANDED summary ends with it.
     */
    Playlist source() {
        Playlist playlist = new Playlist(id, "Album");
        playlist.description = "description";
        playlist.album = "album";
        playlist.artist = "artist";
        playlist.artwork = "artwork";
        return playlist;
    }

    static String describe(Playlist playlist) {
        return describe(playlist, playlist.files, playlist.titles, playlist.descriptions, playlist.trackTypes);
    }

    /** describe of the playlist once its tracks are the screen's arrays, each followed by the tail. */
    String expanded(Playlist playlist, String... tail) {
        Object[] tracks = new Object[4];
        for (int i = 0; i < 4; i++) {
            // The tail is appended to each of the four arrays alike.
            tracks[i] = Stream.concat(stream(app().getResources().getStringArray(arrays[i])), stream(tail)).toArray();
        }
        return describe(playlist, tracks);
    }

    /**
     * String.join prints null fields as "null", so a missing field is still visible in the
     * description.
     */
    private static String describe(Playlist playlist, Object... tracks) {
        return String.join("|", playlist.id, playlist.name, playlist.description, playlist.album, playlist.artist,
                playlist.artwork) + deepToString(tracks);
    }

    /** Expands the source, saving it, then loads it back; the status helpers follow each stored status. */
    void expandWithSaveThenLoad(Playlist source, String expanded) {
        List<String> trail = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener =
                (preferences, key) -> trail.add(statusHelpers.get());
        // Preferences named by the prefix without its trailing dot, the same name Screens writes
        // STATUS into.
        SharedPreferences status = app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
        status.registerOnSharedPreferenceChangeListener(listener);
        setCurrent.accept(source);
        String before = describe(source);
        assertEquals("PLAYLIST_EXPANDED " + id + ", PLAYLIST_SAVED list", run("EXPAND", "list"));
        // Expanding must leave the source object unchanged.
        assertEquals(before, describe(source));
        assertEquals(expanded, describe(current.get()));
        // The manager's current playlist is the very instance AudioService plays.
        assertSame(current.get(), AudioService.playlist);
        // Cleared so that only the LOAD can supply the playlist.
        setCurrent.accept(null);
        assertEquals("PLAYLIST_LOADED list " + id, run("LOAD", "list"));
        assertEquals(expanded, describe(current.get()));
        assertSame(current.get(), AudioService.playlist);
        status.unregisterOnSharedPreferenceChangeListener(listener);
        assertEquals(asList("EXPANDING true true true", "EXPANDED false false false", "SAVING false true false",
                "SAVED false false false", "LOADING true false false", "FRESH false false false"), trail);
    }

    /** Load, save and expand that cannot do their job say why. */
    void failJobs() throws IOException {
        setCurrent.accept(source());
        // No file has been saved yet, so the load reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND list", run("LOAD", "list"));
        assertEquals("PLAYLIST_SAVED list", run("SAVE", "list"));
        // Backdates the saved file by two days for the MAX_AGE checks below.
        app().getFileStreamPath("list").setLastModified(System.currentTimeMillis() - 2 * DAY);
        // Two days old: stale with a maximum age of one day, not with one of three.
        assertEquals("PLAYLIST_NOT_LOADED STALE list", run(null, intent("LOAD", "list").putExtra(MAX_AGE, DAY)));
        assertEquals("PLAYLIST_LOADED list " + id, run(null, intent("LOAD", "list").putExtra(MAX_AGE, 3 * DAY)));
        try (OutputStream out = app().openFileOutput("list", 0)) {
            out.write('{');
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING list", run("LOAD", "list"));
        // The empty filename still appears as an empty extra, hence the trailing space.
        assertEquals("ERROR ERROR_LOADING ", run("LOAD", ""));
        setCurrent.accept(null);
        // With no current playlist, there is nothing to save.
        assertEquals("ERROR ERROR_SAVING list", run("SAVE", "list"));
        // This error carries no filename extra.
        assertEquals("ERROR ERROR_EXPANDING", run("EXPAND", "list"));
    }

    /** CANCEL reaches the instance (onStartCommand, main thread) before it loads or expands. */
    void cancelJobs() {
        Playlist source = source();
        setCurrent.accept(source);
        // Saving first means a LOAD would find the file, so the error can only come from the
        // CANCEL.
        run("SAVE", "list");
        assertEquals("ERROR CANCELLED_LOADING list", run(intent("CANCEL", "list"), intent("LOAD", "list")));
        assertEquals("ERROR CANCELLED_EXPANDING " + id, run(intent("CANCEL", "list"), intent("EXPAND", "list")));
        // Neither cancelled job replaced the current playlist.
        assertSame(source, current.get());
    }

    /** As the screens make it: createLoadIntent, its action changed, with the screen's arrays. */
    private Intent intent(String action, String filename) {
        Intent intent = createLoadIntent.apply(filename);
        // createLoadIntent already carries the LOAD action, so only other actions are set.
        if (!action.equals("LOAD")) {
            intent.setAction(prefix + "action." + action);
        }
        // SAVE_AFTER_EXPANDING makes EXPAND also save, which is why it is followed by
        // PLAYLIST_SAVED.
        return intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String run(String action, String filename) {
        return run(null, intent(action, filename));
    }

    private String run(Intent cancel, Intent intent) {
        String broadcast = prefix + "broadcast.";
        List<Intent> received = TestSupport.record(broadcast + "ERROR", broadcast + "PLAYLIST_LOADED",
                broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED");
        // A new instance for each run, so no cancel flag or loaded state carries over between
        // runs.
        IntentService instance = Robolectric.buildService(manager).create().get();
        if (cancel != null) {
            instance.onStartCommand(cancel, 0, 1);
        }
        TestSupport.handle(instance, intent);
        List<String> summaries = new ArrayList<>();
        for (Intent each : received) {
            String summary = each.getAction().substring(broadcast.length());
            for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                // Missing extras are skipped; a SAVE gives "PLAYLIST_SAVED list" with the filename
                // only.
                summary += each.hasExtra(EXTRA + extra) ? " " + each.getStringExtra(EXTRA + extra) : "";
            }
            summaries.add(summary);
        }
        return String.join(", ", summaries);
    }
}
