package com.mivorio.dev731714.app798638;

final class TrackResultListener implements AudioLoadCallbacks.ResultListener {

    final Audio623471 audio;
    final AudioItem item;

    TrackResultListener(Audio623471 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        audio.applyResult(item, result);
    }

    @Override
    public void onError(String tag, int errorCode) {
        // Only error codes -3 and -1 record the tag as last failed. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastFailedTag = tag;
        }
    }
}
