package com.mivorio.dev731714.app798638;

final class Audio623485TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio317390 activity;
	final AudioItem item;

	Audio623485TrackInfoCallback(Audio317390 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
  
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackInfo = null;
    
 
		this.activity.trackInfoTitle = this.item.title;
    
		// Without track info, artist, album and year are blanked rather than left from an earlier
		// track. Title and description always come from the item.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Every info field is set before dialog 2 is shown, so the dialog sees this item's values.
		this.activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
	}
}
