/*
 * Binds album screen 472461 to its own playlist manager and track resources, and owns the six info
 * fields its handlers fill. A LoadTask result goes through handleLoadResult and dispatchLoadResult
 * to one of three handlers built for the tapped item.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472461: its playlist comes from its own manager, and its track info callbacks fill
 * the fields below through the static helpers at the end.
 */
public class Audio472461 extends AlbumActivity {
	String lastErrorId;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean trackInfoShown;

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
		// Busy means only isLoading here, so onDestroy sends CANCEL just while it holds.
		return Audio472461_PlaylistManager.isLoading(this);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	LoadTask.ResultCallback resultCallback(AudioItem item) {
		return new Audio472461_TrackLoadCallback(this, item);
	}

	@Override
	String[] trackInfo() {
		// Line order of the info text; blank fields are dropped.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}

	static void handleLoadResult(Audio472461 audio, AudioItem item, LoadResult result) {
		// Code -1 runs the Clear task, -3 runs the Error task, and any other code gives
		// result.info to the Ready callback.
		audio.dispatchLoadResult(result, new Audio472461_TrackInfoReadyCallback(audio, item), new Audio472461_ClearTrackInfoTask(audio, item), new Audio472461_TrackInfoErrorTask(audio));
	}

	static void updateTrackInfoView(Audio472461 audio) {
		audio.updateTrackInfoText();
	}

	static void dismissTrackInfo(Audio472461 audio) {
		// Removing dialog 2 lets the next showDialog(2) rebuild it from the current fields.
		audio.removeDialog(2);
	}

	static void updateTrackInfoVisibility(Audio472461 audio) {
		audio.setTrackInfoVisible(audio.trackInfoShown);
	}
}
