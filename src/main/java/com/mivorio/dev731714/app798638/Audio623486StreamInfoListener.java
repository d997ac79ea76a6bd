/*
 * Passes a stream-info result for its item to showTrackInfoDialog on an Audio623486 screen. On an
 * error, codes -3 or -1 keep the given path in lastBadHtml.
 */
package com.mivorio.dev731714.app798638;

final class Audio623486StreamInfoListener implements AudioLoadCallbacks.ResultListener {
    final /* synthetic */ Audio623486 activity;
    final /* synthetic */ AudioItem item;

    Audio623486StreamInfoListener(final Audio623486 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo result) {
        this.activity.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(final String path, final int error) {
        // Any other error code is dropped and leaves lastBadHtml as it was.
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = path;
        }
    }
}
