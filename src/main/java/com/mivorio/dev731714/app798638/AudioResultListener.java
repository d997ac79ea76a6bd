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
	public void onError(String url, int errorCode)
	{
		// Only ERROR_UNREADABLE and ERROR_NO_PAGE record the URL. Any other code leaves lastBadHtml as it
		// was.
		if (errorCode == AudioLoadCallbacks.ERROR_UNREADABLE
				|| errorCode == AudioLoadCallbacks.ERROR_NO_PAGE)
		{
			owner.lastBadHtml = url;
		}
	}
}
