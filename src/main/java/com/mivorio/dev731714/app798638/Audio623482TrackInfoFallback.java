/*
 * Runnable that opens the track-info dialog for an item without looked-up details, filling only
 * the title and description and blanking the other fields.
 */
package com.mivorio.dev731714.app798638;

final class Audio623482TrackInfoFallback
	implements Runnable
{

	Audio623482TrackInfoFallback(Audio317390 activity, AudioItem item)
	{
		// This calls Object's constructor, which adds nothing.
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
	}

	final Audio317390 activity;
	final AudioItem item;
}
