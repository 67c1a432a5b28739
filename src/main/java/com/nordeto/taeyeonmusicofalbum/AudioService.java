/*
 * Static holder of the latest playlist; the field is volatile so a reader on another thread sees
 * the last one set.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * Receives the playlists that the playlist managers load or expand, and keeps the last one.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
