package com.nordeto.taeyeonmusicofalbum;

/**
 * Passes the load result for the item captured at construction back to the owner.
 */
final class TrackLoadCallback
  implements LoadTask.ResultCallback
{
  final Audio472457 owner;
  final AudioItem item;

  TrackLoadCallback(Audio472457 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    Audio472457.handleLoadResult(this.owner, this.item, result);
  }

  @Override
  public final void onError(String id, int code)
  {
    // Only codes -3 and -1 keep the id
    switch (code)
    {
    // Any other code leaves the owner's lastErrorId unchanged.
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastErrorId = id;
  }
}
