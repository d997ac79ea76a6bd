/*
 * Completes a track-info lookup for one item on an Audio317390 by removing the getting-info
 * dialog, clearing the lookup references, setting the trackInfo fields and showing the track-info
 * dialog.
 */
package com.mivorio.dev731714.app798638;

final class Audio623482TrackInfoCallback
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		
		// A null info blanks artist, album and year, while the title and description always come
		// from the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);		
	}

	
	Audio623482TrackInfoCallback(Audio317390 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio317390 activity;
	final AudioItem item;
}
