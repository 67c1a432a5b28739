package com.nordeto.taeyeonmusicofalbum;

/**
 * Fills the track info fields from the item and the returned track info, then shows dialog 2.
 */
final class Audio471013$17 implements TrackInfoCallback
	{
	final AudioItem item;
	final com.nordeto.taeyeonmusicofalbum.Audio471013 audio;
	
	Audio471013$17(com.nordeto.taeyeonmusicofalbum.Audio471013 activity, AudioItem dbVideo) {
		audio = activity;
		item = dbVideo;
	}

	@Override
	public final void onTrackInfo(TrackInfo t) {
		audio.removeDialog(3);
		com.nordeto.taeyeonmusicofalbum.Audio471013.access$5300(audio);
		audio.infoTitle = item.title;
		// Null track info leaves artist, album and genre empty rather than null. The comment field
		// is always cleared.
		if (t != null) {
			audio.infoArtist = t.artist;
			audio.infoAlbum = t.album;
			audio.infoGenre = t.genre;
			}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
			}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		com.nordeto.taeyeonmusicofalbum.Audio471013.access$5100(audio);
		audio.trackInfoShown = true;
		com.nordeto.taeyeonmusicofalbum.Audio471013.access$5500(audio);
		audio.showDialog(2);
	}
	}
