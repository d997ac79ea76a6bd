package com.mivorio.dev731714.app798638;

final class Audio623482TrackInfoCallback
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Empty strings replace missing info so that fields from an earlier track are not shown.
		// Title and description always come from the item.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
	}

	
	Audio623482TrackInfoCallback(Audio317390 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio317390 audio;
	final AudioItem item;
}
