/*
 * Tests Playlist's loader and expander directly, without a manager service. It covers a
 * save-and-read round trip that keeps the file's time, a read that fails, a save and a read while
 * cancelled, and expansion of resource arrays into the track lists.
 */
package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.PlaylistTestSupport.app;
import static com.nordeto.taeyeonmusicofalbum.PlaylistTestSupport.describe;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void loaderReadsBackWhatItSavedAndTakesTheFileTime() throws IOException {
        // As the screens make it: no metadata yet.
        Playlist saved = new Playlist("id", "Ålbum");
        // Saves to the app's private file "list", which the loader then opens by that name.
        new Playlist.PlaylistLoader(saved).save(app(), "list");
        // The loader's timestamp must come from this file time, not from the clock.
        assertTrue(app().getFileStreamPath("list").setLastModified(1_500_000_000_000L));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app(), "list");
        Playlist loaded = loader.read(app());
        assertEquals(describe(saved), describe(loaded));
        // The saved playlist never set an album, so it reads back as null.
        assertNull(loaded.album);
        assertEquals(1_500_000_000_000L, loader.timestamp);
    }

    @Test
    public void loaderFailsOnAMalformedFileSavesThroughACancelAndReadsNothingOnceCancelled() throws IOException {
        try (OutputStream out = app().openFileOutput("list", 0)) {
            // A single '{' is content the loader cannot read.
            out.write('{');
        }
        Playlist.PlaylistLoader malformed = new Playlist.PlaylistLoader();
        malformed.open(app(), "list");
        assertThrows(IOException.class, () -> malformed.read(app()));
        // After the thrown read, the loader reports that it failed.
        assertTrue(malformed.hasFailed());
        // A save goes through a CANCEL, as the managers then report it saved.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(new Playlist("id", "name"));
        // The state is set directly, standing in for a CANCEL arriving.
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        saver.save(app(), "list");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.open(app(), "list");
        assertEquals("name", cancelled.read(app()).name);
        // As CANCEL does from the main thread while the worker loads.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Once cancelled, read returns null instead of reading the file.
        assertNull(cancelled.read(app()));
    }

    @Test
    public void expanderReplacesEntryByEntryAndGivesNothingOnceCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.album = "album";
        expander.files = new String[] {"held", "held", "held"};
        expander.titles = new String[] {"held"};
        // Given entries replace held ones by index. files keeps three entries, giving [0, held,
        // held]. titles grows to two, giving [0, 1]. Descriptions become [0] and track types stay
        // empty.
        Playlist built = expander.expand(new String[] {"0"}, new String[] {"0", "1"}, new String[] {"0"}, new String[0])
                .build();
        assertEquals("id|name|null|album|null|null[[0, held, held], [0, 1], [0], []]", describe(built));
        expander = new Playlist.PlaylistExpander("id", "name");
        // Cancelling before build makes build return null.
        expander.cancel();
        assertNull(expander.build());
    }
}
