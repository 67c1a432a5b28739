package com.nordeto.taeyeonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472461: its playlist comes from its own manager, and its track info callbacks fill
 * the fields below through the access$ helpers.
 */
public class Audio472461 extends AlbumActivity {
	String notNowPlayingId;
	String nowPlayingTitle;
	String nowPlayingArtist;
	String nowPlayingAlbum;
	String nowPlayingGenre;
	String nowPlayingComment;
	String nowPlayingDescription;
	boolean nowPlayingRequested;

	public Audio472461() {
		super("Audio472461", R.string.audio472461_album, R.array.audio472461_files, R.array.audio472461_titles,
				R.array.audio472461_descriptions, R.array.audio472461_track_types);
	}

	@Override
	Playlist playlist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isBusy() {
		return Audio472461_PlaylistManager.isLoading(this);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	LoadTask.ResultCallback resultCallback(AudioItem item) {
		return new Audio472461$16(this, item);
	}

	@Override
	String[] trackInfo() {
		return new String[] {nowPlayingTitle, nowPlayingArtist, nowPlayingAlbum, nowPlayingGenre, nowPlayingComment, nowPlayingDescription};
	}

	static void access$3300(Audio472461 audio, AudioItem item, LoadResult result) {
		audio.dispatchLoadResult(result, new Audio472461$17(audio, item), new Audio472461$18(audio, item), new Audio472461$19(audio));
	}

	static void access$5100(Audio472461 audio) {
		audio.updateTrackInfoText();
	}

	static void access$5300(Audio472461 audio) {
		audio.removeDialog(2);
	}

	static void access$5500(Audio472461 audio) {
		audio.setTrackInfoVisible(audio.nowPlayingRequested);
	}
}
