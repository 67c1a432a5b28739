package com.nordeto.taeyeonmusicofalbum;

/**
 * Passes the load result for the item captured at construction back to the owner.
 */
final class TrackLoadCallback
  implements LoadTask.ResultCallback
{
  final Audio472457 owner;
  final AudioItem item;

  TrackLoadCallback(Audio472457 paramAudio472457, AudioItem paramAudioItem)
  {
    this.owner = paramAudio472457;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    Audio472457.access$3300(this.owner, this.item, paramLoadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message
    switch (paramInt)
    {
    // Any other code leaves the owner's errorMessage unchanged.
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.errorMessage = paramString;
  }
}
