package com.mivorio.dev731714.app798638;

final class Audio623483$17 implements TrackInfoCallback {
	final Audio623483 audio;
	final AudioItem item;

	Audio623483$17(Audio623483 a, AudioItem i) { audio = a; item = i; }

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		audio.removeDialog(3);
		Audio623483.access$5300(audio);

		audio.trackTitle = item.title;
		// Missing track info leaves artist, album and genre empty rather than null.
		if (track_info != null) {
			audio.trackArtist = track_info.artist;
			audio.trackAlbum = track_info.album;
			audio.trackGenre = track_info.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;

		Audio623483.access$5100(audio);

		// Marked loaded before dialog 2 is shown.
		audio.trackInfoLoaded = true;
		Audio623483.access$5500(audio);
		audio.showDialog(2);
	}
}
