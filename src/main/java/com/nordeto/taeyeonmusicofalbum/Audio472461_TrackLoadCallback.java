/*
 * Routes one LoadTask's outcome back to Audio472461 for a given AudioItem: results go to the
 * static handleLoadResult with the item attached, and failures with code -1 or -3 store the
 * reported track title in the activity's lastErrorId.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * Passes a loaded result to the activity together with the item it was requested for.
 */
final class Audio472461_TrackLoadCallback implements LoadTask.ResultCallback {
    final Audio472461 activity;
    final AudioItem item;

    Audio472461_TrackLoadCallback(Audio472461 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        // LoadTask calls onError before this, so for a failed load lastErrorId is already set when
        // handleLoadResult runs.
        Audio472461.handleLoadResult(activity, item, result);
    }

    @Override
    public final void onError(String id, int code) {
        // Only error codes -3 and -1 are remembered
        if ((code == -3)
                || (code == -1)) {
            // The id is kept only for these two codes. Any other code leaves the activity's
            // previous value unchanged.
            activity.lastErrorId = id;
        }
    }
}
