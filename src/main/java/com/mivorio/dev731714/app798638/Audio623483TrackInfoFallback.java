/*
 * Opens the track-info dialog for one item without a lookup result. Artist, album, year and
 * Shoutcast are blanked, and the item's title and description are kept.
 */
package com.mivorio.dev731714.app798638;

final class Audio623483TrackInfoFallback implements Runnable {
	final Audio317390 activity;
	final AudioItem item;

	Audio623483TrackInfoFallback(Audio317390 activity, AudioItem item) { this.activity = activity; this.item = item; }

	@Override
	public final void run() {
		activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		// Same field updates as Audio623483TrackInfoCallback with empty metadata.

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// The scroll offset goes back to 0, so the dialog opens at the top for this item.
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
	}
}
