/*
 * Binds album screen 472455 to its own playlist manager and track resources; its info fields end
 * with the item's cached path instead of a description. Load results go through handleLoadResult
 * to dispatchLoadResult with three fresh handlers for the tapped item.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472455: its playlist comes from its own manager, and its track info callbacks fill
 * the fields below through the static helpers at the end.
 */
public class Audio472455 extends AlbumActivity {
	/**
	 * Set by Audio472455_TrackLoadCallback.onError for codes -1 and -3.
	 */
	String lastErrorId;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean showingTrackInfo;

	public Audio472455() {
		super("Audio472455", R.string.audio472455_album, R.array.audio472455_files, R.array.audio472455_titles,
				R.array.audio472455_descriptions, R.array.audio472455_track_types);
	}

	@Override
	Playlist playlist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isBusy() {
		return Audio472455_PlaylistManager.isLoading(this);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	LoadTask.ResultCallback resultCallback(AudioItem item) {
		return new Audio472455_TrackLoadCallback(this, item);
	}

	@Override
	String[] trackInfo() {
		// infoPath is the item's cached path, empty when showTracks found no cached copy, so
		// trackInfoText leaves it out for uncached tracks.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
	}

	static void handleLoadResult(Audio472455 audio, AudioItem item, LoadResult result) {
		audio.dispatchLoadResult(result, new Audio472455_TrackInfoReadyCallback(audio, item), new Audio472455_ClearTrackInfoTask(audio, item), new Audio472455_TrackInfoErrorTask(audio));
	}

	static void updateTrackInfoView(Audio472455 audio) {
		audio.updateTrackInfoText();
	}

	static void dismissTrackInfo(Audio472455 audio) {
		// Lets the next showDialog(2) build dialog 2 again from the fields.
		audio.removeDialog(2);
	}

	static void updateTrackInfoVisibility(Audio472455 audio) {
		audio.setTrackInfoVisible(audio.showingTrackInfo);
	}
}
