package com.mivorio.dev731714.app798638;

/**
 * Forwards load results for the captured audio item to its owner.
 */
final class Audio623474StreamInfoListener implements AudioLoadCallbacks.ResultListener {
    private final /* synthetic */ Audio317390 this$0;
    private final /* synthetic */ AudioItem val$audioItem;

    Audio623474StreamInfoListener(Audio317390 audio623474, AudioItem audioItem) {
        this.this$0 = audio623474;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamInfo audioResult) {
        this.this$0.showStreamInfo(this.val$audioItem, audioResult);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only these error codes keep their message for display
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = errorMsg;
        }
    }
}
