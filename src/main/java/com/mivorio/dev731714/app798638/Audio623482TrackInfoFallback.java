package com.mivorio.dev731714.app798638;

final class Audio623482TrackInfoFallback
	implements Runnable
{

	Audio623482TrackInfoFallback(Audio317390 audio, AudioItem item)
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
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio317390 audio;
	final AudioItem item;
}
