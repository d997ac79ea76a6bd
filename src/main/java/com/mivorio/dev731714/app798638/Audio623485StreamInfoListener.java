package com.mivorio.dev731714.app798638;

final class Audio623485StreamInfoListener
		implements AudioLoadCallbacks.ResultListener
{
	final Audio317390 audio;
	final AudioItem item;

	Audio623485StreamInfoListener(Audio317390 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
  
	@Override
	public final void onResult(StreamInfo result)
	{
		this.audio.showStreamInfo(this.item, result);
	}
 
	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 update lastBadHtml. All other codes are ignored.
		if ((code == -3) || (code == -1)) {
			this.audio.lastBadHtml = message;
		}
	}
}
