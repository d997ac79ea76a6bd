package com.mivorio.dev731714.app798638;

final class Audio623483StreamInfoListener implements AudioLoadCallbacks.ResultListener {
	final Audio317390 audio;
	final AudioItem item;

	Audio623483StreamInfoListener(Audio317390 a, AudioItem i) { audio = a; item = i; }

	@Override
	public final void onResult(StreamInfo result) { audio.showStreamInfo(item, result); }

	@Override
	public final void onError(String error_msg, int error_code) {
		// Only these two codes record the message; any other error is ignored.
		if (error_code == -3 || error_code == -1) {
			audio.lastBadHtml = error_msg;
		}
	}
}
