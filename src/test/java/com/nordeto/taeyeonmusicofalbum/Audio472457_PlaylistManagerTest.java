/*
 * Runs the shared PlaylistTestSupport checks against Audio472457_PlaylistManager with its load
 * intent, playlist accessors and four resource arrays.
 */
package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio472457_PlaylistManager.*;

public class Audio472457_PlaylistManagerTest extends PlaylistTestSupport {
    public Audio472457_PlaylistManagerTest() {
        // The status string joins readStatus, isLoading, isSaving and isExpanding with spaces, so
        // the base class can compare them all in one string.
        super(Audio472457_PlaylistManager.class,
                name -> createLoadIntent(app(), name), Audio472457_PlaylistManager::getCurrentPlaylist,
                Audio472457_PlaylistManager::setCurrentPlaylist,
                () -> readStatus(app()) + " " + isLoading(app()) + " " + isSaving(app()) + " " + isExpanding(app()),
                R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types);
    }
}
