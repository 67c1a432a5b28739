/*
 * Runs the shared PlaylistTestSupport checks against Audio472455_PlaylistManager with its load
 * intent, playlist accessors and four resource arrays.
 */
package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio472455_PlaylistManager.*;

public class Audio472455_PlaylistManagerTest extends PlaylistTestSupport {
    public Audio472455_PlaylistManagerTest() {
        // The status string joins readStatus, isLoading, isSaving and isExpanding with spaces, so
        // the base class can compare them all in one string.
        super(Audio472455_PlaylistManager.class,
                name -> createLoadIntent(app(), name), Audio472455_PlaylistManager::getCurrentPlaylist,
                Audio472455_PlaylistManager::setCurrentPlaylist,
                () -> readStatus(app()) + " " + isLoading(app()) + " " + isSaving(app()) + " " + isExpanding(app()),
                R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions,
                R.array.audio472455_track_types);
    }
}
