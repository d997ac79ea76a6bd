package com.mivorio.dev731714.app798638;

/**
 * Receives stream lookup results for one item and passes loaded stream info back to the activity.
 */
final class Audio623482StreamInfoListener
	implements AudioLoadCallbacks.ResultListener
{

	@Override
	public final void onError(String url, int code)
	{
		// only these error codes keep the URL
		if (code == -3 || code == -1) {
			audio.lastBadHtml = url;
		}
	}
	
	Audio623482StreamInfoListener(Audio317390 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		audio.showStreamInfo(item, streamInfo);
	}

	final Audio317390 audio;
	final AudioItem item;
}
