/*
 * Fills the owner's track-info fields from a TrackInfo result for one audio item, then swaps
 * dialog 3 for dialog 2.
 */
package com.nordeto.taeyeonmusicofalbum;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	final Audio472459 owner;
	final AudioItem item;

	AudioItemTrackInfoCallback(Audio472459 audio, AudioItem ai) {
		this.owner = audio;
		this.item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		this.owner.removeDialog(3);
		this.owner.dismissTrackInfo();

		this.owner.infoTitle = this.item.title;

		// A null result blanks artist, album and genre so values from an earlier item do not show.
		if (ti != null) {
			this.owner.infoArtist = ti.artist;
			this.owner.infoAlbum = ti.album;
			this.owner.infoGenre = ti.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}

		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		this.owner.updateTrackInfoView();
		this.owner.trackInfoShown = true;
		this.owner.updateTrackInfoVisibility();
		this.owner.showDialog(2);
	}
}
