/*
 * Runs as dispatchLoadResult's handler for code -1: it closes the progress dialog, fills the
 * fields, refreshes the track_info view and reopens dialog 2.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other info field
 * is set to empty.
 */
final class Audio471013_ClearTrackInfoTask implements java.lang.Runnable
	{
	final AudioItem item;
	final Audio471013 audio;
	
	Audio471013_ClearTrackInfoTask(Audio471013 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 2 is removed before the fields change so showDialog(2) below builds it anew from
		// them.
		Audio471013.dismissTrackInfo(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio471013.updateTrackInfoView(audio);
		audio.trackInfoShown = true;
		Audio471013.updateTrackInfoVisibility(audio);
		audio.showDialog(2);
	}
	}
