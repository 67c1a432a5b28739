package com.nordeto.taeyeonmusicofalbum;

final class AudioItemResultCallback implements LoadTask.ResultCallback {
	final Audio472459 owner;
	final AudioItem ai;

	AudioItemResultCallback(Audio472459 audio, AudioItem item) {
		this.owner = audio;
		this.ai = item;
	}

	@Override
	public final void onError(String id, int code) {
		// Only codes -3 and -1 store the id on the owner; all other codes are ignored.
		switch (code) {
			case -3:
			case -1:
				this.owner.lastErrorId = id;

				break;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		this.owner.handleLoadResult(this.ai, result);
	}
}
