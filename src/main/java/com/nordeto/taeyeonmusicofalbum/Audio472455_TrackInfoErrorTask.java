/*
 * Code -3 handler from dispatchLoadResult; it leaves the info fields, dialog 2 and the track_info
 * view unchanged.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.widget.Toast;

final class Audio472455_TrackInfoErrorTask
  implements Runnable
{ Audio472455_TrackInfoErrorTask(Audio472455 audio) {
	this.outer=audio;
}
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 closes first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  final Audio472455 outer;
}
