package com.mivorio.dev731714.app798638;

final class Audio623485$18
		implements Runnable
{
	final Audio623485 audio;
	final AudioItem item;

	Audio623485$18(Audio623485 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
  
	@Override
	public final void run()
	{
		// Same outcome as the track-info callback with no info: only the title and url are filled,
		// and the rest are blank.
		this.audio.removeDialog(3);
		Audio623485.access$5300(this.audio);
		Audio623485.access$5500(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoUrl = this.item.url;
		Audio623485.access$5100(this.audio);
		this.audio.trackInfoShown = true;
		// trackInfoShown is set before the dialog appears, as in the callback path.
		this.audio.showDialog(2);
	}
}
