package com.nordeto.taeyeonmusicofalbum;

import android.widget.Toast;

final class Audio472455$19
  implements Runnable
{ Audio472455$19(Audio472455 audio) {
	this.outer=audio;
}
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 closes first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
  final Audio472455 outer;
}
