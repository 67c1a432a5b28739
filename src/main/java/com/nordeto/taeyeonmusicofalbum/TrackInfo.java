/*
 * Immutable tag values from MediaMetadataRetriever, year included as text; LoadTask builds one
 * only when at least one tag is present.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * The tags read from a track; a tag the track lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
