/*
 * Code -3 handler from dispatchLoadResult: it leaves the info fields, dialog 2 and the track_info
 * view as they were.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.widget.Toast;

final class Audio472461_TrackInfoErrorTask implements Runnable {
    /**
     * Held only to close the dialog and to serve as the toast's context.
     */
    final Audio472461 activity;
    Audio472461_TrackInfoErrorTask(Audio472461 audio) {
        activity = audio;
    }
    @Override
    public final void run() {
        // Dismisses the dialog with id 3, then tells the user that track info could not be
        // fetched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
