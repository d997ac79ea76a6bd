package com.mivorio.dev731714.app798638;

final class Audio623483$18 implements Runnable {
	final Audio623483 audio;
	final AudioItem item;

	Audio623483$18(Audio623483 a, AudioItem i) { audio = a; item = i; }

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio623483.access$5300(audio);
		// Same field updates as Audio623483$17 with empty metadata, but access$5500 runs before
		// the fields are set.
		Audio623483.access$5500(audio);

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;

		Audio623483.access$5100(audio);

		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}
