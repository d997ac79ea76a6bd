package com.mivorio.dev731714.app798638;

/**
 * Receives stream lookup results for one item and passes loaded stream info back to the activity.
 */
final class Audio623482$16
	implements StreamInfoLoader.AudioLoadListener
{

	@Override
	public final void onStatus(String result, int streamType)
	{
		// only these result codes keep the message
		if (streamType == -3 || streamType == -1) {
			audio.streamMessage = result;
		}
	}
	
	Audio623482$16(Audio623482 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo)
	{
		audio.handleStreamInfo(item, streamInfo);
	}

	final Audio623482 audio;
	final AudioItem item;
}
