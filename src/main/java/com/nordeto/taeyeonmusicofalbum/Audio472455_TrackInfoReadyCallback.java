/*
 * Handles result.info for every code except -1 and -3, replacing progress dialog 3 with a dialog 2
 * rebuilt from the new fields.
 */
package com.nordeto.taeyeonmusicofalbum;

final class Audio472455_TrackInfoReadyCallback
implements TrackInfoCallback
{  Audio472455_TrackInfoReadyCallback(Audio472455 audio, AudioItem item) {
	this.outer=audio;
	this.item=item;
  
}
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    // Removing dialog 2 before the fields change is what makes the final showDialog(2) pick them
    // up.
    Audio472455.dismissTrackInfo(this.outer);
    this.outer.infoTitle = this.item.title;
    // Null info still shows dialog 2, with artist, album and genre blank.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is always blank; title and path come from the item.
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audio472455.updateTrackInfoView(this.outer);
    // Set before updateTrackInfoVisibility, which reads it to show the track_info view.
    this.outer.showingTrackInfo = true;
    Audio472455.updateTrackInfoVisibility(this.outer);
    this.outer.showDialog(2);
  }
  final Audio472455 outer;
final AudioItem item;
}
