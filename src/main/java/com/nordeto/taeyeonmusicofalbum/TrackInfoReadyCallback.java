/*
 * Callback that removes dialog 3, fills the owner's track-info fields from a fetched TrackInfo and
 * shows dialog 2. Title and URL always come from the item and the comment is always blank, while
 * artist, album and year are emptied when the info is null.
 */
package com.nordeto.taeyeonmusicofalbum;

final class TrackInfoReadyCallback
  implements TrackInfoCallback
{
  final Audio472457 owner;
  final AudioItem item;

  TrackInfoReadyCallback(Audio472457 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio472457.dismissTrackInfo(this.owner);
    this.owner.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    Audio472457.updateTrackInfoView(this.owner);
    this.owner.showingTrackInfo = true;
    Audio472457.updateTrackInfoVisibility(this.owner);
    this.owner.showDialog(2);
  }
}
