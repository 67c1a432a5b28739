/*
 * dispatchLoadResult hands this result.info for any code but -1 and -3; it swaps progress dialog 3
 * for a rebuilt dialog 2.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * Fills the track info fields from the item and the returned track info, then shows dialog 2.
 */
final class Audio472452_TrackInfoReadyCallback implements TrackInfoCallback
	{
	final AudioItem item;
	final Audio472452 audio;
	
	Audio472452_TrackInfoReadyCallback(Audio472452 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// Removing dialog 2 here forces showDialog(2) below to build a new one from the updated
		// fields.
		Audio472452.dismissTrackInfo(audio);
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
		Audio472452.updateTrackInfoView(audio);
		// updateTrackInfoVisibility reads this flag, so it must be set first.
		audio.trackInfoShown = true;
		Audio472452.updateTrackInfoVisibility(audio);
		audio.showDialog(2);
	}
	}
