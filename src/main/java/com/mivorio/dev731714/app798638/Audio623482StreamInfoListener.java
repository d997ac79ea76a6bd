/*
 * Relays a stream-info lookup for its item to an Audio317390: a result goes to showStreamInfo, and
 * an error of the two named codes stores the URL in lastBadHtml.
 */
package com.mivorio.dev731714.app798638;

final class Audio623482StreamInfoListener
	implements AudioLoadCallbacks.ResultListener
{

	@Override
	public final void onError(String url, int code)
	{
		// only these error codes keep the URL
		if (code == AudioLoadCallbacks.ERROR_UNREADABLE || code == AudioLoadCallbacks.ERROR_NO_PAGE) {
			activity.lastBadHtml = url;
		}
	}
	
	Audio623482StreamInfoListener(Audio317390 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		// The item given to the constructor is passed along, so the screen shows the result
		// against the track it was requested for.
		activity.showStreamInfo(item, streamInfo);
	}

	final Audio317390 activity;
	final AudioItem item;
}
