package com.mivorio.dev731714.app798638;

final class Audio623485TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio317390 audio;
	final AudioItem item;

	Audio623485TrackInfoCallback(Audio317390 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
  
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.gettingTrackInfo = null;
    
 
		this.audio.trackInfoTitle = this.item.title;
    
		// Without track info, artist, album and year are blanked rather than left from an earlier
		// track. Title and description always come from the item.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		// Every info field is set before dialog 2 is shown, so the dialog sees this item's values.
		this.audio.showDialog(2);
	}
}
