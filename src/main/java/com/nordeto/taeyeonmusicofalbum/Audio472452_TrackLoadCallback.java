/*
 * Built once per tap by Audio472452.resultCallback and handed to a LoadTask; it holds the tapped
 * item so the result can be shown for it.
 */
package com.nordeto.taeyeonmusicofalbum;

/**
 * Callback that forwards a load result for one item to handleLoadResult and records the ids of
 * some errors.
 */
final class Audio472452_TrackLoadCallback implements LoadTask.ResultCallback
	{
	final AudioItem item;
	final Audio472452 audio;
	
	Audio472452_TrackLoadCallback(Audio472452 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {

		// The handler chosen by result.code does all dialog and field work.
		Audio472452.handleLoadResult(audio, item, result);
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
