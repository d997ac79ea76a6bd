/*
 * Routes a stream-info lookup result for one AudioItem back to the owning Audio623467: results go
 * to showTrackInfo, and some errors store their HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev731714.app798638;

final class Audio623469StreamInfoListener implements AudioLoadCallbacks.ResultListener {
	private final Audio623467 owner;
	private final AudioItem item;
	
	Audio623469StreamInfoListener(Audio623467 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only these error codes keep the returned text
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
