package com.mivorio.dev731714.app798638;

final class Audio623485$16
		implements AudioLoadCallbacks.ResultListener
{
	final Audio623485 audio;
	final AudioItem item;

	Audio623485$16(Audio623485 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
  
	@Override
	public final void onResult(AudioResult result)
	{
		Audio623485.access$3300(this.audio, this.item, result);
	}
 
	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 update statusMessage. All other codes are ignored.
		if ((code == -3) || (code == -1)) {
			this.audio.statusMessage = message;
		}
	}
}
