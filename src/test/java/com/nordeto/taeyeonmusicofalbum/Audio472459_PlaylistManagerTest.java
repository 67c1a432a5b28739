/*
 * Runs the shared PlaylistTestSupport checks against Audio472459_PlaylistManager, whose playlist
 * accessors are getLastPlaylist and setLastPlaylist.
 */
package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio472459_PlaylistManager.*;

public class Audio472459_PlaylistManagerTest extends PlaylistTestSupport {
    public Audio472459_PlaylistManagerTest() {
        // The status string joins readStatus with the combined loading-or-expanding and
        // saving-or-expanding flags and isExpanding, separated by spaces.
        super(Audio472459_PlaylistManager.class,
                name -> createLoadIntent(app(), name), Audio472459_PlaylistManager::getLastPlaylist,
                Audio472459_PlaylistManager::setLastPlaylist,
                () -> readStatus(app()) + " " + isLoadingOrExpanding(app()) + " " + isSavingOrExpanding(app()) + " "
                        + isExpanding(app()),
                R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
                R.array.audio472459_track_types);
    }
}
