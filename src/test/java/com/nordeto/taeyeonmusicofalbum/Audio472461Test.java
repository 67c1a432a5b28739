/*
 * Opens Audio472461 with no current playlist and runs the shared track-info check, matching items
 * by description.
 */
package com.nordeto.taeyeonmusicofalbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio472461Test {
    @Test
    public void tapShowsTrackInfoAndClosingWhileExpandingCancels() throws Exception {
        // The static playlist is cleared first so state left by another test cannot change what
        // the screen shows.
        Audio472461_PlaylistManager.setCurrentPlaylist(null);
        Screens.checkTrackInfo(Audio472461.class, "Pop", item -> item.description, screen -> screen.lastErrorId);
    }
}
