package com.nordeto.taeyeonmusicofalbum;

final class Audio472455$16
implements LoadTask.ResultCallback
{
Audio472455$16(Audio472455 audio, AudioItem item) {
	this.outer=audio;
	this.item=item;
  
}
  @Override
  public final void onResult(LoadResult result) {
    Audio472455.access$3300(this.outer, this.item, result);
  }
  
  @Override
  public final void onError(String guid, int code){
	  // Only codes -3 and -1 store the guid on the outer instance; other codes are ignored.
	  if(code==-3||code==-1){
		  outer.lastGuid=guid;
	  }
  }
final Audio472455 outer;
final AudioItem item;
}
