/*
 * Handles code -3 from dispatchLoadResult; unlike the other handlers it leaves the info fields,
 * the track_info view and dialog 2 untouched.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio471013_TrackInfoErrorTask implements java.lang.Runnable
	{
	final Audio471013 audio;
	
	Audio471013_TrackInfoErrorTask(Audio471013 activity) {
		audio = activity;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
	}
