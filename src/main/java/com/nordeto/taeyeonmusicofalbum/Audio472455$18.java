package com.nordeto.taeyeonmusicofalbum;

final class Audio472455$18
implements Runnable
{ Audio472455$18(Audio472455 audio, AudioItem item) {
	this.outer=audio;
	this.item=item;
  
}
  @Override
  public final void run()
  {
    // Same as the callback with null info.
    this.outer.removeDialog(3);
    Audio472455.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audio472455.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio472455.access$5500(this.outer);
    this.outer.showDialog(2);
  }
  final Audio472455 outer;
  final AudioItem item;
  
}
