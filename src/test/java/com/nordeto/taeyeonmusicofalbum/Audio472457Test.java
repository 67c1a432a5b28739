/*
 * Opens Audio472457 with no current playlist and runs the shared track-info check, matching items
 * by url under the label "2015".
 */
package com.nordeto.taeyeonmusicofalbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio472457Test {
    @Test
    public void tapShowsTrackInfoAndClosingWhileExpandingCancels() throws Exception {
        // The static playlist is cleared first so state left by another test cannot change what
        // the screen shows.
        Audio472457_PlaylistManager.setCurrentPlaylist(null);
        Screens.checkTrackInfo(Audio472457.class, "2015", item -> item.url, screen -> screen.lastErrorId);
    }
}
