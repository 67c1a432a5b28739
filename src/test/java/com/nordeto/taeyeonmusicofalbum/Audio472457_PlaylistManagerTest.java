package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio472457_PlaylistManager.*;
import static com.nordeto.taeyeonmusicofalbum.PlaylistTestSupport.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio472457_PlaylistManagerTest {
    private final PlaylistTestSupport manager = new PlaylistTestSupport(Audio472457_PlaylistManager.class,
            name -> createLoadIntent(app(), name), Audio472457_PlaylistManager::getCurrentPlaylist,
            Audio472457_PlaylistManager::setCurrentPlaylist,
            () -> readStatus(app()) + " " + isLoading(app()) + " " + isSaving(app()) + " " + isExpanding(app()),
            R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
            R.array.audio472457_track_types);

    @Test
    public void expandWithSaveThenLoadGivesItBack() {
        manager.expandWithSaveThenLoad(manager.source(), manager.expanded(manager.source()));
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
