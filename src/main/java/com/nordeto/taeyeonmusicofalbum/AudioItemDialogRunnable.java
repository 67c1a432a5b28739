/*
 * Shows dialog 2 for an audio item with only its title and path: removes dialog 3, clears the
 * previous track info, fills the owner's info fields and refreshes the view first.
 */
package com.nordeto.taeyeonmusicofalbum;

final class AudioItemDialogRunnable implements Runnable {
	final Audio472459 owner;
	final AudioItem item;

	AudioItemDialogRunnable(Audio472459 audio, AudioItem ai) {
		this.owner = audio;
		this.item = ai;
	}

	@Override
	public final void run() {
		// Same as the track-info callback when no info arrives.
		this.owner.removeDialog(3);

		this.owner.dismissTrackInfo();
		this.owner.infoTitle = item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoPath = item.path;
		this.owner.updateTrackInfoView();
		this.owner.trackInfoShown = true;
		this.owner.updateTrackInfoVisibility();
		this.owner.showDialog(2);
	}
}
