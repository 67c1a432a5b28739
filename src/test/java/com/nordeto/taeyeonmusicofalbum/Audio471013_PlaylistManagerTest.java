package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio471013_PlaylistManager.*;
import static com.nordeto.taeyeonmusicofalbum.PlaylistTestSupport.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio471013_PlaylistManagerTest {
    private final PlaylistTestSupport manager = new PlaylistTestSupport(Audio471013_PlaylistManager.class,
            name -> createLoadIntent(app(), name), Audio471013_PlaylistManager::getCurrentPlaylist,
            Audio471013_PlaylistManager::setCurrentPlaylist,
            () -> getStatus(app()) + " " + isLoadingOrExpanding(app()) + " " + isSavingOrExpanding(app()) + " "
                    + isExpanding(app()),
            R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
            R.array.audio471013_track_types);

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
