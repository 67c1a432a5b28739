/*
 * Per-tap callback handed to LoadTask: results go to Audio471013.handleLoadResult for the item it
 * was built with, and errors only reach the screen's lastErrorId.
 */
package com.nordeto.taeyeonmusicofalbum;

final class Audio471013_TrackLoadCallback implements LoadTask.ResultCallback
	{
	final AudioItem item;
	final Audio471013 audio;
	
	Audio471013_TrackLoadCallback(Audio471013 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {

		// No dialog or field work happens here; the handler chosen by result.code does it.
		Audio471013.handleLoadResult(audio, item, result);
	}

	@Override
	public final void onError(String id, int code) {
		// Codes -1 and -3 record the failing id, and -3 then falls through to a default that does
		// nothing. All other codes are ignored.
		switch (code) {
			case -1:
				audio.lastErrorId = id;
				break;
			case -3:
				audio.lastErrorId = id;
				
			default:
				break;
		}
	}
	}
