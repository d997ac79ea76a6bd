package com.mivorio.dev731714.app798638;

final class Audio623482$17
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Empty strings replace missing info so that fields from an earlier track are not shown.
		// Title and description always come from the item.
		audio.removeDialog(3);
		audio.scheduleUnscheduleUi();
		audio.infoTitle = item.title;
		
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.displayTrackStatus();
		audio.trackInfoRequested = true;
		audio.timerUnready();
		audio.showDialog(2);		
	}

	
	Audio623482$17(Audio623482 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio623482 audio;
	final AudioItem item;
}
