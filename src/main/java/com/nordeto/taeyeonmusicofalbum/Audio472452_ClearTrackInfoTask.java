/*
 * dispatchLoadResult runs this for code -1, closing progress dialog 3 and showing the item's own
 * text in the track_info view and dialog 2.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other info field
 * is set to empty.
 */
final class Audio472452_ClearTrackInfoTask implements java.lang.Runnable
	{
	final AudioItem item;
	final Audio472452 audio;
	
	Audio472452_ClearTrackInfoTask(Audio472452 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 2 is removed before the fields are written so the final showDialog(2) recreates
		// it with them.
		Audio472452.dismissTrackInfo(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio472452.updateTrackInfoView(audio);
		audio.trackInfoShown = true;
		Audio472452.updateTrackInfoVisibility(audio);
		audio.showDialog(2);
	}
	}
