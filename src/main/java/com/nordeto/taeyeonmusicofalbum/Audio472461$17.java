package com.nordeto.taeyeonmusicofalbum;

final class Audio472461$17 implements TrackInfoCallback {
    final Audio472461 activity;
    final AudioItem item;
    Audio472461$17(Audio472461 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with id 3 is dismissed before dialog 2 is shown with the new track details.
        activity.removeDialog(3);
        Audio472461.access$5300(activity);
        activity.nowPlayingTitle = item.title;
        // Without track info, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            activity.nowPlayingArtist = trackInfo.artist;
            activity.nowPlayingAlbum = trackInfo.album;
            activity.nowPlayingGenre = trackInfo.genre;
        } else {
            activity.nowPlayingArtist = "";
            activity.nowPlayingAlbum = "";
            activity.nowPlayingGenre = "";
        }
        activity.nowPlayingComment = "";
        activity.nowPlayingDescription = item.description;
        Audio472461.access$5100(activity);
        // The flag is set before the helper call and before the dialog opens.
        activity.nowPlayingRequested = true;
        Audio472461.access$5500(activity);
        activity.showDialog(2);
    }
}
