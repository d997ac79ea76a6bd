package com.mivorio.dev731714.app798638;

final class TrackResultListener implements AudioLoadCallbacks.ResultListener {

    final Audio317390 activity;
    final AudioItem item;

    TrackResultListener(Audio317390 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        activity.showStreamInfo(item, result);
    }

    @Override
    public void onError(String url, int errorCode) {
        // Only ERROR_UNREADABLE and ERROR_NO_PAGE record the URL as last failed. Other codes are ignored.
        if (errorCode == AudioLoadCallbacks.ERROR_UNREADABLE || errorCode == AudioLoadCallbacks.ERROR_NO_PAGE) {
            activity.lastBadHtml = url;
        }
    }
}
