package com.mivorio.dev731714.app798638;

final class Audio623485$17
		implements TrackInfoCallback
{
	final Audio623485 audio;
	final AudioItem item;

	Audio623485$17(Audio623485 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
  
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio623485.access$5300(this.audio);
    
 
		this.audio.infoTitle = this.item.title;
    
		// Without track info, artist, album and genre are blanked rather than left from an earlier
		// track. Title and url always come from the item.
		if (trackInfo != null)
		{
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoGenre = trackInfo.genre;
		}
		else
		{
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoComment = "";
		this.audio.infoUrl = this.item.url;
		Audio623485.access$5100(this.audio);
		this.audio.trackInfoShown = true;
		Audio623485.access$5500(this.audio);
		// Every info field is set before dialog 2 is shown, so the dialog sees this item's values.
		this.audio.showDialog(2);
	}
}
