package com.nordeto.taeyeonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472452: its playlist comes from its own manager, and its track info callbacks fill
 * the fields below through the access$ helpers.
 */
public class Audio472452 extends AlbumActivity {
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
		return Audio472452_PlaylistManager.isLoading(this);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	LoadTask.ResultCallback resultCallback(AudioItem item) {
		return new Audio472452$16(this, item);
	}

	@Override
	String[] trackInfo() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}

	static void access$3300(Audio472452 audio, AudioItem item, LoadResult result) {
		audio.dispatchLoadResult(result, new Audio472452$17(audio, item), new Audio472452$18(audio, item), new Audio472452$19(audio));
	}

	static void access$5100(Audio472452 audio) {
		audio.updateTrackInfoText();
	}

	static void access$5300(Audio472452 audio) {
		audio.removeDialog(2);
	}

	static void access$5500(Audio472452 audio) {
		audio.setTrackInfoVisible(audio.trackInfoShown);
	}
}
