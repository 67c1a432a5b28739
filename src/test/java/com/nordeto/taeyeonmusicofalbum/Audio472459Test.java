/*
 * Opens Audio472459 with no last playlist and runs the shared track-info check, matching items by
 * path.
 */
package com.nordeto.taeyeonmusicofalbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio472459Test {
    @Test
    public void tapShowsTrackInfoAndClosingWhileExpandingCancels() throws Exception {
        // This manager keeps a last playlist rather than a current one, and that static value is
        // what gets cleared here.
        Audio472459_PlaylistManager.setLastPlaylist(null);
        Screens.checkTrackInfo(Audio472459.class, "Pop", item -> item.path, screen -> screen.lastErrorId);
    }
}
