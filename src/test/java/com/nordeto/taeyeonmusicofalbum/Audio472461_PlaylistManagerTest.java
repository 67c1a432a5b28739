/*
 * Runs the shared PlaylistTestSupport checks against Audio472461_PlaylistManager and replaces the
 * expand-save-load test, because this manager expands only the current tracks.
 */
package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio472461_PlaylistManager.*;

import org.junit.Test;

public class Audio472461_PlaylistManagerTest extends PlaylistTestSupport {
    public Audio472461_PlaylistManagerTest() {
        // The status string joins readStatus, isLoading, isSaving and isExpanding with spaces, so
        // the base class can compare them all in one string.
        super(Audio472461_PlaylistManager.class,
                name -> createLoadIntent(app(), name), Audio472461_PlaylistManager::getCurrentPlaylist,
                Audio472461_PlaylistManager::setCurrentPlaylist,
                () -> readStatus(app()) + " " + isLoading(app()) + " " + isSaving(app()) + " " + isExpanding(app()),
                R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions,
                R.array.audio472461_track_types);
    }

    @Override
    @Test
    public void expandWithSaveThenLoadGivesItBack() {
        // The source starts from the base class's fixture, and its four arrays are then replaced
        // with one shared array.
        Playlist source = source();
        // The current tracks are expanded, a longer one keeps its tail; metadata is not copied.
        source.files = source.titles = source.descriptions = source.trackTypes = new String[] {"1", "2", "3", "tail"};
        // The expected result is a fresh "Audio471013"-style Playlist named "Audio472461"/"Album",
        // expanded so that only "tail" survives from the longer source.
        expandWithSaveThenLoad(source, expanded(new Playlist("Audio472461", "Album"), "tail"));
    }
}
