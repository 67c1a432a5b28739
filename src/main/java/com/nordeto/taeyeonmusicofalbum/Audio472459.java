/*
 * Binds album screen 472459 to its own playlist manager and track resources, reading and writing
 * the manager's last playlist rather than a current one. Its helpers are instance methods, and
 * load results reach dispatchLoadResult with three handlers made for the tapped item.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472459: its playlist comes from its own manager, and its track info callbacks fill
 * the fields below through the helpers at the end.
 */
public class Audio472459 extends AlbumActivity {
	String lastErrorId;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean trackInfoShown;

	public Audio472459() {
		super("Audio472459", R.string.audio472459_album, R.array.audio472459_files, R.array.audio472459_titles,
				R.array.audio472459_descriptions, R.array.audio472459_track_types);
	}

	@Override
	Playlist playlist() {
		return Audio472459_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	boolean isBusy() {
		return Audio472459_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	LoadTask.ResultCallback resultCallback(AudioItem item) {
		return new AudioItemResultCallback(this, item);
	}

	@Override
	String[] trackInfo() {
		// infoPath comes last; an empty path is left out of the info text.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
	}

	void handleLoadResult(AudioItem item, LoadResult result) {
		// AudioItemDialogRunnable runs for code -1, TrackInfoErrorRunnable for -3, and
		// AudioItemTrackInfoCallback receives result.info otherwise.
		dispatchLoadResult(result, new AudioItemTrackInfoCallback(this, item), new AudioItemDialogRunnable(this, item), new TrackInfoErrorRunnable(this));
	}

	void updateTrackInfoView() {
		updateTrackInfoText();
	}

	void dismissTrackInfo() {
		// Lets the next showDialog(2) rebuild dialog 2 from the fields.
		removeDialog(2);
	}

	void updateTrackInfoVisibility() {
		setTrackInfoVisible(trackInfoShown);
	}
}
