package com.nordeto.taeyeonmusicofalbum;

import android.widget.Toast;

final class TrackInfoErrorTask
  implements Runnable
{
  final Audio472457 owner;

  TrackInfoErrorTask(Audio472457 paramAudio472457)
  {
    this.owner = paramAudio472457;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
