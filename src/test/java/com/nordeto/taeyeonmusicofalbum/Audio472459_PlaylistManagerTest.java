package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.Audio472459_PlaylistManager.*;
import static com.nordeto.taeyeonmusicofalbum.PlaylistTestSupport.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio472459_PlaylistManagerTest {
    private final PlaylistTestSupport manager = new PlaylistTestSupport(Audio472459_PlaylistManager.class,
            name -> createLoadIntent(app(), name), Audio472459_PlaylistManager::getLastPlaylist,
            Audio472459_PlaylistManager::setLastPlaylist,
            () -> readStatus(app()) + " " + isLoadingOrExpanding(app()) + " " + isSavingOrExpanding(app()) + " "
                    + isExpanding(app()),
            R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
            R.array.audio472459_track_types);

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
