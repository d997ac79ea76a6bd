package com.mivorio.dev731714.app798638;

final class Audio623482$18
	implements Runnable
{

	Audio623482$18(Audio623482 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Used when no track info is available. It fills the same fields as a lookup that found
		// nothing.
		audio.removeDialog(3);
		audio.scheduleUnscheduleUi();
		audio.timerUnready();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.displayTrackStatus();
		audio.trackInfoRequested = true;
		audio.showDialog(2);
	}

	final Audio623482 audio;
	final AudioItem item;
}
