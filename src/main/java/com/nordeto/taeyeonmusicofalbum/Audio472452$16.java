package com.nordeto.taeyeonmusicofalbum;

/**
 * Callback that forwards a load result for one item to access$3300 and records the ids of some
 * errors.
 */
final class Audio472452$16 implements LoadTask.ResultCallback
	{
	final AudioItem item;
	final com.nordeto.taeyeonmusicofalbum.Audio472452 audio;
	
	Audio472452$16(com.nordeto.taeyeonmusicofalbum.Audio472452 activity, AudioItem dbVideo) {
		audio = activity;
		item = dbVideo;
	}

	@Override
	public final void onResult(LoadResult l) {

		com.nordeto.taeyeonmusicofalbum.Audio472452.access$3300(audio, item, l);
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
