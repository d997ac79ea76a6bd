package com.mivorio.dev731714.app798638;

final class Audio623483$16 implements AudioResultTask.ResultListener {
	final Audio623483 audio;
	final AudioItem item;

	Audio623483$16(Audio623483 a, AudioItem i) { audio = a; item = i; }

	@Override
	public final void onResult(AudioResult result) { Audio623483.access$3300(audio, item, result); }

	@Override
	public final void onError(String error_msg, int error_code) {
		// Only these two codes record the message; any other error is ignored.
		if (error_code == -3 || error_code == -1) {
			audio.errorMessage = error_msg;
		}
	}
}
