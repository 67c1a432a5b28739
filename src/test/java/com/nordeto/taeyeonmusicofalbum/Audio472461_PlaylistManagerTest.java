package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio472461_PlaylistManager.*;
import static com.nordeto.taeyeonmusicofalbum.PlaylistTestSupport.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio472461_PlaylistManagerTest {
    private final PlaylistTestSupport manager = new PlaylistTestSupport(Audio472461_PlaylistManager.class,
            name -> createLoadIntent(app(), name), Audio472461_PlaylistManager::getCurrentPlaylist,
            Audio472461_PlaylistManager::setCurrentPlaylist,
            () -> readStatus(app()) + " " + isLoading(app()) + " " + isSaving(app()) + " " + isExpanding(app()),
            R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions,
            R.array.audio472461_track_types);

    @Test
    public void expandWithSaveThenLoadGivesItBack() {
        Playlist source = manager.source();
        // The current tracks are expanded, a longer one keeps its tail; metadata is not copied.
        source.files = source.titles = source.descriptions = source.trackTypes = new String[] {"1", "2", "3", "tail"};
        manager.expandWithSaveThenLoad(source, manager.expanded(new Playlist("Audio472461", "Album"), "tail"));
    }

    @Test
    public void loadSaveAndExpandSayWhyTheyFailed() throws IOException {
        manager.failJobs();
    }

    @Test
    public void cancelLeavesTheCurrentPlaylist() {
        manager.cancelJobs();
    }
}
