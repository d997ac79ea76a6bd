package com.mivorio.dev731714.app798638;

final class Audio623477$18
  implements Runnable
{
  final Audio623477 audio;
  final AudioItem item;

  Audio623477$18(Audio623477 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same steps as the track info callback, but every field except the title and URL is blanked.
    this.audio.removeDialog(3);
    Audio623477.access$5300(this.audio);
    Audio623477.access$5500(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackComment = "";
    this.audio.trackUrl = this.item.url;
    Audio623477.access$5100(this.audio);
    // Set after all fields are filled and before showDialog(2).
    this.audio.trackInfoReady = true;
    this.audio.showDialog(2);
  }
}
