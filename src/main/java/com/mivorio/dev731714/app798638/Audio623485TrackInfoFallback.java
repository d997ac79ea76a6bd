package com.mivorio.dev731714.app798638;

final class Audio623485TrackInfoFallback
		implements Runnable
{
	final Audio317390 activity;
	final AudioItem item;

	Audio623485TrackInfoFallback(Audio317390 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
  
	@Override
	public final void run()
	{
		// Same outcome as the track-info callback with no info: only the title and description are
		// filled, and the rest are blank.
		this.activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackInfo = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog appears, as in the callback path.
		this.activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
	}
}
