/*
 * Ties one AudioItem to a stream-info lookup. Results are shown through the activity's
 * showStreamInfo for that item, and errors are filtered by code before they reach lastBadHtml.
 */
package com.mivorio.dev731714.app798638;

final class Audio623483StreamInfoListener implements AudioLoadCallbacks.ResultListener {
	final Audio317390 activity;
	final AudioItem item;

	Audio623483StreamInfoListener(Audio317390 activity, AudioItem item) { this.activity = activity; this.item = item; }

	@Override
	public final void onResult(StreamInfo result) { activity.showStreamInfo(item, result); }

	@Override
	public final void onError(String url, int code) {
		// Only these two codes record the URL; any other error is ignored.
		if (code == AudioLoadCallbacks.ERROR_UNREADABLE || code == AudioLoadCallbacks.ERROR_NO_PAGE) {
			activity.lastBadHtml = url;
		}
	}
}
