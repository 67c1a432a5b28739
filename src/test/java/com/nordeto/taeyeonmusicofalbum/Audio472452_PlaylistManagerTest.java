/*
 * Runs the shared PlaylistTestSupport checks against Audio472452_PlaylistManager with its load
 * intent, playlist accessors and four resource arrays.
 */
package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio472452_PlaylistManager.*;

public class Audio472452_PlaylistManagerTest extends PlaylistTestSupport {
    public Audio472452_PlaylistManagerTest() {
        // The status string joins readStatus, isLoading, isSaving and isExpanding with spaces, so
        // the base class can compare them all in one string.
        super(Audio472452_PlaylistManager.class,
                name -> createLoadIntent(app(), name), Audio472452_PlaylistManager::getCurrentPlaylist,
                Audio472452_PlaylistManager::setCurrentPlaylist,
                () -> readStatus(app()) + " " + isLoading(app()) + " " + isSaving(app()) + " " + isExpanding(app()),
                R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions,
                R.array.audio472452_track_types);
    }
}
