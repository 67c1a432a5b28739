package com.nordeto.taeyeonmusicofalbum;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio471013$19 implements java.lang.Runnable
	{
	final com.nordeto.taeyeonmusicofalbum.Audio471013 audio;
	
	Audio471013$19(com.nordeto.taeyeonmusicofalbum.Audio471013 activity) {
		audio = activity;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		android.widget.Toast.makeText(audio, com.nordeto.taeyeonmusicofalbum.R.string.unable_to_get_track_info, 1).show();
	}
	}
