/*
 * Binds album screen 471013 to its own playlist manager and track resources, and owns the six info
 * fields its track info handlers write. A load result goes from handleLoadResult to
 * dispatchLoadResult and then to one of three handlers, which call dismissTrackInfo,
 * updateTrackInfoView and updateTrackInfoVisibility before showing dialog 2.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 471013: its playlist comes from its own manager, and its track info callbacks fill
 * the fields below through the static helpers at the end.
 */
public class Audio471013 extends AlbumActivity {
	/**
	 * Written by Audio471013_TrackLoadCallback.onError for codes -1 and -3.
	 */
	String lastErrorId;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean trackInfoShown;

	public Audio471013() {
		super("Audio471013", R.string.audio471013_album, R.array.audio471013_files, R.array.audio471013_titles,
				R.array.audio471013_descriptions, R.array.audio471013_track_types);
	}

	@Override
	Playlist playlist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isBusy() {
		return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	LoadTask.ResultCallback resultCallback(AudioItem item) {
		return new Audio471013_TrackLoadCallback(this, item);
	}

	@Override
	String[] trackInfo() {
		// Sets the line order of the info text and dialog; null or empty fields are dropped.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}

	static void handleLoadResult(Audio471013 audio, AudioItem item, LoadResult result) {
		audio.dispatchLoadResult(result, new Audio471013_TrackInfoReadyCallback(audio, item), new Audio471013_ClearTrackInfoTask(audio, item), new Audio471013_TrackInfoErrorTask(audio));
	}

	static void updateTrackInfoView(Audio471013 audio) {
		audio.updateTrackInfoText();
	}

	/**
	 * Removing dialog 2 makes the next showDialog(2) rebuild its message from the current fields.
	 */
	static void dismissTrackInfo(Audio471013 audio) {
		audio.removeDialog(2);
	}

	static void updateTrackInfoVisibility(Audio471013 audio) {
		audio.setTrackInfoVisible(audio.trackInfoShown);
	}
}
