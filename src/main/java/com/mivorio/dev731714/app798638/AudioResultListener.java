package com.mivorio.dev731714.app798638;

final class AudioResultListener implements AudioLoadCallbacks.ResultListener
{
	private final Audio623478 owner;
	private final AudioItem item;

	AudioResultListener(Audio623478 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(StreamInfo info)
	{
		owner.showTrackInfoDialog(item, info);
	}

	@Override
	public void onError(String lastHtml, int numMatches)
	{
		// Only the counts -3 and -1 record the page HTML. Any other count leaves lastBadHtml as it
		// was.
		if (numMatches == -3
				|| numMatches == -1)
		{
			owner.lastBadHtml = lastHtml;
		}
	}
}
