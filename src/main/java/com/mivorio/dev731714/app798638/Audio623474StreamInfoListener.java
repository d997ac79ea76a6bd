package com.mivorio.dev731714.app798638;

/**
 * Forwards load results for the captured audio item to its owner.
 */
final class Audio623474StreamInfoListener implements AudioLoadCallbacks.ResultListener {
    private final Audio317390 activity;
    private final AudioItem item;

    Audio623474StreamInfoListener(Audio317390 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo audioResult) {
        this.activity.showStreamInfo(this.item, audioResult);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only these error codes keep their message for display
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = errorMsg;
        }
    }
}
