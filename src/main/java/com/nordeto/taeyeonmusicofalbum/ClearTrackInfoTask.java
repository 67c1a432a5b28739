/*
 * Runnable that removes dialog 3, dismisses any track info, then shows dialog 2 with only the
 * item's title and URL, leaving artist, album, year and comment blank.
 */
package com.nordeto.taeyeonmusicofalbum;

final class ClearTrackInfoTask
  implements Runnable
{
  final Audio472457 owner;
  final AudioItem item;

  ClearTrackInfoTask(Audio472457 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio472457.dismissTrackInfo(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    Audio472457.updateTrackInfoView(this.owner);
    this.owner.showingTrackInfo = true;
    Audio472457.updateTrackInfoVisibility(this.owner);
    this.owner.showDialog(2);
  }
}
