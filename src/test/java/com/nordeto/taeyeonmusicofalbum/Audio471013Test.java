/*
 * Opens Audio471013 with no current playlist and runs the shared track-info screen check on it.
 */
package com.nordeto.taeyeonmusicofalbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio471013Test {
    @Test
    public void tapShowsTrackInfoAndClosingWhileExpandingCancels() throws Exception {
        // The playlist is static state, so it is cleared first to keep earlier tests from changing
        // the screen.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        Screens.checkTrackInfo(Audio471013.class, "Pop", item -> item.description, screen -> screen.lastErrorId);
    }
}
