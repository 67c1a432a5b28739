/*
 * LoadTask callback for one tapped item: onResult passes the result on to
 * Audio472455.handleLoadResult, while onError only records an id.
 */
package com.nordeto.taeyeonmusicofalbum;

final class Audio472455_TrackLoadCallback
implements LoadTask.ResultCallback
{
Audio472455_TrackLoadCallback(Audio472455 audio, AudioItem item) {
	this.outer=audio;
	this.item=item;
  
}
  @Override
  public final void onResult(LoadResult result) {
    Audio472455.handleLoadResult(this.outer, this.item, result);
  }
  
  @Override
  public final void onError(String id, int code){
	  // Only codes -3 and -1 store the id on the outer instance; other codes are ignored.
	  if(code==-3||code==-1){
		  outer.lastErrorId=id;
	  }
  }
/**
 * The screen whose lastErrorId onError writes.
 */
final Audio472455 outer;
final AudioItem item;
}
