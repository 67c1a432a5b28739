/*
 * Code -1 handler from dispatchLoadResult: it shows the item's title and cached path in the
 * track_info view and a rebuilt dialog 2, blanking the rest.
 */
package com.nordeto.taeyeonmusicofalbum;

final class Audio472455_ClearTrackInfoTask
implements Runnable
{ Audio472455_ClearTrackInfoTask(Audio472455 audio, AudioItem item) {
	this.outer=audio;
	this.item=item;
  
}
  @Override
  public final void run()
  {
    // Same as the callback with null info.
    this.outer.removeDialog(3);
    // Dropping dialog 2 first makes showDialog(2) at the end recreate it from the new fields.
    Audio472455.dismissTrackInfo(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audio472455.updateTrackInfoView(this.outer);
    this.outer.showingTrackInfo = true;
    Audio472455.updateTrackInfoVisibility(this.outer);
    this.outer.showDialog(2);
  }
  final Audio472455 outer;
  final AudioItem item;
  
}
