package com.mivorio.dev731714.app798638;

final class Audio623483TrackInfoFallback implements Runnable {
	final Audio317390 audio;
	final AudioItem item;

	Audio623483TrackInfoFallback(Audio317390 a, AudioItem i) { audio = a; item = i; }

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		// Same field updates as Audio623483TrackInfoCallback with empty metadata.

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
