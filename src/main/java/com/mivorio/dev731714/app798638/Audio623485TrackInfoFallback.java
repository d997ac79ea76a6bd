package com.mivorio.dev731714.app798638;

final class Audio623485TrackInfoFallback
		implements Runnable
{
	final Audio317390 audio;
	final AudioItem item;

	Audio623485TrackInfoFallback(Audio317390 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
  
	@Override
	public final void run()
	{
		// Same outcome as the track-info callback with no info: only the title and description are
		// filled, and the rest are blank.
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.gettingTrackInfo = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog appears, as in the callback path.
		this.audio.showDialog(2);
	}
}
