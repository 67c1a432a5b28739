/*
 * Opens Audio472455 with no current playlist and runs the shared track-info check, matching items
 * by path.
 */
package com.nordeto.taeyeonmusicofalbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio472455Test {
    @Test
    public void tapShowsTrackInfoAndClosingWhileExpandingCancels() throws Exception {
        // The static playlist is cleared first so state left by another test cannot change what
        // the screen shows.
        Audio472455_PlaylistManager.setCurrentPlaylist(null);
        Screens.checkTrackInfo(Audio472455.class, "Pop", item -> item.path, screen -> screen.lastErrorId);
    }
}
