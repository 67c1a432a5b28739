/*
 * Runs the shared PlaylistTestSupport checks against Audio471013_PlaylistManager, passing its
 * load-intent factory, its current-playlist getter and setter, and its four resource arrays.
 */
package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio471013_PlaylistManager.*;

public class Audio471013_PlaylistManagerTest extends PlaylistTestSupport {
    public Audio471013_PlaylistManagerTest() {
        // The status supplier joins getStatus with three boolean queries, separated by spaces, so
        // one string compare covers them all.
        super(Audio471013_PlaylistManager.class,
                name -> createLoadIntent(app(), name), Audio471013_PlaylistManager::getCurrentPlaylist,
                Audio471013_PlaylistManager::setCurrentPlaylist,
                () -> getStatus(app()) + " " + isLoadingOrExpanding(app()) + " " + isSavingOrExpanding(app()) + " "
                        + isExpanding(app()),
                R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
                R.array.audio471013_track_types);
    }
}
