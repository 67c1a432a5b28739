/*
 * Immutable pair passed from LoadTask to its callback; a non-zero code makes onError run before
 * onResult.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * What a LoadTask read: the track info (null when the track has no tags) and a code, 0 when the
 * track was read, -1 when it has no source, -3 when it could not be read.
 */
final class LoadResult {
    final TrackInfo info;
    final int code;

    LoadResult(TrackInfo info, int code) {
        this.info = info;
        this.code = code;
    }
}
