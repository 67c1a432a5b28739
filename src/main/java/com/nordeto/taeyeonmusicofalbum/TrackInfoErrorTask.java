/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.widget.Toast;

final class TrackInfoErrorTask
  implements Runnable
{
  final Audio472457 owner;

  TrackInfoErrorTask(Audio472457 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
