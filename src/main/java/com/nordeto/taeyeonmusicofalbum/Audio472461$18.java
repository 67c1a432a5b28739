package com.nordeto.taeyeonmusicofalbum;

final class Audio472461$18 implements Runnable {
    final Audio472461 activity;
    final AudioItem item;
    Audio472461$18(Audio472461 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio472461.access$5300(activity);
        activity.nowPlayingTitle = item.title;
        activity.nowPlayingArtist = "";
        activity.nowPlayingAlbum = "";
        activity.nowPlayingGenre = "";
        activity.nowPlayingComment = "";
        activity.nowPlayingDescription = item.description;
        Audio472461.access$5100(activity);
        activity.nowPlayingRequested = true;
        Audio472461.access$5500(activity);
        activity.showDialog(2);
    }
}
