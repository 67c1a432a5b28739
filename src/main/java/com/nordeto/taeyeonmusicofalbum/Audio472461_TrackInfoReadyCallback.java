/*
 * dispatchLoadResult passes this result.info for every code other than -1 and -3; it fills the
 * screen's info fields from the item and that info, then shows them.
 */
package com.nordeto.taeyeonmusicofalbum;

final class Audio472461_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio472461 activity;
    final AudioItem item;
    Audio472461_TrackInfoReadyCallback(Audio472461 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with id 3 is dismissed before dialog 2 is shown with the new track details.
        activity.removeDialog(3);
        // Removing the old dialog 2 is what makes showDialog(2) below build a new one, since
        // onCreateDialog reads the fields only at creation.
        Audio472461.dismissTrackInfo(activity);
        activity.infoTitle = item.title;
        // Without track info, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is always blank, and the description comes from the item, not from
        // trackInfo.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio472461.updateTrackInfoView(activity);
        // The flag is set before the helper call and before the dialog opens.
        activity.trackInfoShown = true;
        Audio472461.updateTrackInfoVisibility(activity);
        activity.showDialog(2);
    }
}
