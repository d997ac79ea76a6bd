package com.mivorio.dev731714.app798638;

final class Audio623483TrackInfoCallback implements TrackInfoCallback {
	final Audio317390 audio;
	final AudioItem item;

	Audio623483TrackInfoCallback(Audio317390 a, AudioItem i) { audio = a; item = i; }

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;

		audio.trackInfoTitle = item.title;
		// Missing track info leaves artist, album and year empty rather than null.
		if (track_info != null) {
			audio.trackInfoArtist = track_info.artist;
			audio.trackInfoAlbum = track_info.album;
			audio.trackInfoYear = track_info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		// Marked loaded before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
