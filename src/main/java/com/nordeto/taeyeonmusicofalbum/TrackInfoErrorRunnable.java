/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio472459 owner;

	TrackInfoErrorRunnable(Audio472459 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
