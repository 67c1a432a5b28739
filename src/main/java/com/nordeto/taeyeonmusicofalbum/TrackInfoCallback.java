/*
 * Single-method callback that receives one TrackInfo.
 */
package com.nordeto.taeyeonmusicofalbum;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
