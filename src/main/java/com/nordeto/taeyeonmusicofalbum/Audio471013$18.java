package com.nordeto.taeyeonmusicofalbum;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other info field
 * is set to empty.
 */
final class Audio471013$18 implements java.lang.Runnable
	{
	final AudioItem item;
	final com.nordeto.taeyeonmusicofalbum.Audio471013 audio;
	
	Audio471013$18(com.nordeto.taeyeonmusicofalbum.Audio471013 activity, AudioItem dbVideo) {
		audio = activity;
		item = dbVideo;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		com.nordeto.taeyeonmusicofalbum.Audio471013.access$5300(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		com.nordeto.taeyeonmusicofalbum.Audio471013.access$5100(audio);
		audio.trackInfoShown = true;
		com.nordeto.taeyeonmusicofalbum.Audio471013.access$5500(audio);
		audio.showDialog(2);
	}
	}
