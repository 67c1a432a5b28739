/*
 * Immutable row data for one track; LoadTask reads its tags from path when path is non-empty, else
 * from url.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * A track as a screen lists it: url is the playlist's file entry, path the cached copy or "".
 */
final class AudioItem {
    final String title;
    final String description;
    final String url;
    final String path;

    AudioItem(String title, String description, String url, String path) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.path = path;
    }
}
