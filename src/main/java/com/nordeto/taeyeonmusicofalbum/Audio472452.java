/*
 * Binds album screen 472452 to its own playlist manager and track resources, and owns the six info
 * fields its handlers fill. A LoadTask result reaches handleLoadResult, which gives
 * dispatchLoadResult three fresh handlers for the tapped item.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472452: its playlist comes from its own manager, and its track info callbacks fill
 * the fields below through the static helpers at the end.
 */
public class Audio472452 extends AlbumActivity {
	/**
	 * Set by Audio472452_TrackLoadCallback.onError for codes -1 and -3.
	 */
	String lastErrorId;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean trackInfoShown;

	public Audio472452() {
		super("Audio472452", R.string.audio472452_album, R.array.audio472452_files, R.array.audio472452_titles,
				R.array.audio472452_descriptions, R.array.audio472452_track_types);
	}

	@Override
	Playlist playlist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isBusy() {
		// Only isLoading counts as busy, so onDestroy sends CANCEL just while it is true.
		return Audio472452_PlaylistManager.isLoading(this);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	LoadTask.ResultCallback resultCallback(AudioItem item) {
		return new Audio472452_TrackLoadCallback(this, item);
	}

	@Override
	String[] trackInfo() {
		// Line order of the info text; null or empty fields are left out of it.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}

	static void handleLoadResult(Audio472452 audio, AudioItem item, LoadResult result) {
		audio.dispatchLoadResult(result, new Audio472452_TrackInfoReadyCallback(audio, item), new Audio472452_ClearTrackInfoTask(audio, item), new Audio472452_TrackInfoErrorTask(audio));
	}

	static void updateTrackInfoView(Audio472452 audio) {
		audio.updateTrackInfoText();
	}

	static void dismissTrackInfo(Audio472452 audio) {
		// Lets the next showDialog(2) rebuild dialog 2 from the current fields.
		audio.removeDialog(2);
	}

	static void updateTrackInfoVisibility(Audio472452 audio) {
		audio.setTrackInfoVisible(audio.trackInfoShown);
	}
}
