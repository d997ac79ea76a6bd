/*
 * Forwards a stream-info lookup for one AudioItem to the activity. A result is passed with the
 * item to showStreamInfo, and an ERROR_UNREADABLE or ERROR_NO_PAGE error records its URL string in
 * lastBadHtml.
 */
package com.mivorio.dev731714.app798638;

final class Audio623485StreamInfoListener
		implements AudioLoadCallbacks.ResultListener
{
	final Audio317390 activity;
	final AudioItem item;

	Audio623485StreamInfoListener(Audio317390 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
  
	@Override
	public final void onResult(StreamInfo result)
	{
		this.activity.showStreamInfo(this.item, result);
	}
 
	@Override
	public final void onError(String url, int code)
	{
		// Only these two codes update lastBadHtml. All other codes are ignored.
		if ((code == AudioLoadCallbacks.ERROR_UNREADABLE) || (code == AudioLoadCallbacks.ERROR_NO_PAGE)) {
			this.activity.lastBadHtml = url;
		}
	}
}
