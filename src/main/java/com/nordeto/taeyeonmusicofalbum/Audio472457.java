/*
 * Binds album screen 472457 to its own playlist manager and track resources, and its info fields
 * include a year and a URL. Load results reach dispatchLoadResult through handleLoadResult with a
 * TrackInfoReadyCallback, ClearTrackInfoTask and TrackInfoErrorTask made for the tapped item.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472457: its playlist comes from its own manager, and its track info callbacks fill
 * the fields below through the static helpers at the end.
 */
public class Audio472457 extends AlbumActivity {
	String lastErrorId;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoUrl;
	boolean showingTrackInfo;

	public Audio472457() {
		super("Audio472457", R.string.audio472457_album, R.array.audio472457_files, R.array.audio472457_titles,
				R.array.audio472457_descriptions, R.array.audio472457_track_types);
	}

	@Override
	Playlist playlist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isBusy() {
		return Audio472457_PlaylistManager.isLoading(this);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	LoadTask.ResultCallback resultCallback(AudioItem item) {
		return new TrackLoadCallback(this, item);
	}

	@Override
	String[] trackInfo() {
		// Line order of the info text; null or empty fields are skipped.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl};
	}

	static void handleLoadResult(Audio472457 audio, AudioItem item, LoadResult result) {
		// ClearTrackInfoTask runs for code -1, TrackInfoErrorTask for -3, and
		// TrackInfoReadyCallback gets result.info for any other code.
		audio.dispatchLoadResult(result, new TrackInfoReadyCallback(audio, item), new ClearTrackInfoTask(audio, item), new TrackInfoErrorTask(audio));
	}

	static void updateTrackInfoView(Audio472457 audio) {
		audio.updateTrackInfoText();
	}

	static void dismissTrackInfo(Audio472457 audio) {
		// Lets the next showDialog(2) recreate dialog 2 from the current fields.
		audio.removeDialog(2);
	}

	static void updateTrackInfoVisibility(Audio472457 audio) {
		audio.setTrackInfoVisible(audio.showingTrackInfo);
	}
}
