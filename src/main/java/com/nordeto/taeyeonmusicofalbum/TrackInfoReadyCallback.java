package com.nordeto.taeyeonmusicofalbum;

/**
 * Fills the owner's info fields for the item, removes dialog 3 and shows dialog 2.
 */
final class TrackInfoReadyCallback
  implements TrackInfoCallback
{
  final Audio472457 owner;
  final AudioItem item;

  TrackInfoReadyCallback(Audio472457 paramAudio472457, AudioItem paramAudioItem)
  {
    this.owner = paramAudio472457;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audio472457.access$5300(this.owner);
    this.owner.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.owner.infoArtist = paramTrackInfo.artist;
      this.owner.infoAlbum = paramTrackInfo.album;
      this.owner.infoYear = paramTrackInfo.year;
    }
    else
    {
      // Empty strings clear the values left from the previous track when no info is available.
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    Audio472457.access$5100(this.owner);
    // Set before showDialog(2) is called.
    this.owner.showingTrackInfo = true;
    Audio472457.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
