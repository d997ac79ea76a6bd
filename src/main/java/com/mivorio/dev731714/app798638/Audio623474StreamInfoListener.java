/*
 * Passes a stream-info result for its item to Audio317390.showStreamInfo. On an error it may keep
 * the given string in lastBadHtml.
 */
package com.mivorio.dev731714.app798638;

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
    public final void onError(String url, int code) {
        // Only these error codes keep the URL
        if (code == AudioLoadCallbacks.ERROR_UNREADABLE || code == AudioLoadCallbacks.ERROR_NO_PAGE) {
            // Any other code leaves lastBadHtml unchanged, so it keeps the text from the latest
            // failure with either code.
            this.activity.lastBadHtml = url;
        }
    }
}
