/*
 * Receives result.info for every code other than -1 and -3 and turns it into the screen's info
 * text and dialog 2.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * Fills the track info fields from the item and the returned track info, then shows dialog 2.
 */
final class Audio471013_TrackInfoReadyCallback implements TrackInfoCallback
	{
	final AudioItem item;
	final Audio471013 audio;
	
	Audio471013_TrackInfoReadyCallback(Audio471013 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// The old dialog 2 goes first so the showDialog(2) at the end rebuilds it from the fields
		// set below.
		Audio471013.dismissTrackInfo(audio);
		audio.infoTitle = item.title;
		// Null track info leaves artist, album and genre empty rather than null. The comment field
		// is always cleared.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
			}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
			}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio471013.updateTrackInfoView(audio);
		// The flag is set before updateTrackInfoVisibility, which reads it to make the track_info
		// view visible.
		audio.trackInfoShown = true;
		Audio471013.updateTrackInfoVisibility(audio);
		audio.showDialog(2);
	}
	}
