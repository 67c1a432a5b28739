/*
 * Code -1 handler from dispatchLoadResult: it swaps progress dialog 3 for a rebuilt dialog 2
 * showing only the item's title and description, with the other fields blank.
 */
package com.nordeto.taeyeonmusicofalbum;

final class Audio472461_ClearTrackInfoTask implements Runnable {
    final Audio472461 activity;
    final AudioItem item;
    Audio472461_ClearTrackInfoTask(Audio472461 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 2 goes before the fields change so showDialog(2) recreates it from them.
        Audio472461.dismissTrackInfo(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio472461.updateTrackInfoView(activity);
        activity.trackInfoShown = true;
        Audio472461.updateTrackInfoVisibility(activity);
        activity.showDialog(2);
    }
}
