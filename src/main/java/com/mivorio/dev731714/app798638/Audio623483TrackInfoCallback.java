/*
 * Completes a track-info lookup for one item. It closes the getting-track-info dialog, clears the
 * activity's lookup references, copies the result into the activity's trackInfo fields, and then
 * opens the track-info dialog.
 */
package com.mivorio.dev731714.app798638;

final class Audio623483TrackInfoCallback implements TrackInfoCallback {
	final Audio317390 activity;
	final AudioItem item;

	Audio623483TrackInfoCallback(Audio317390 activity, AudioItem item) { this.activity = activity; this.item = item; }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;

		activity.trackInfoTitle = item.title;
		// Missing track info leaves artist, album and year empty rather than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is blanked on both branches, because TrackInfo supplies no value for
		// it here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		// Marked loaded before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
	}
}
