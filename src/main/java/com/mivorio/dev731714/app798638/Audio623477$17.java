package com.mivorio.dev731714.app798638;

final class Audio623477$17
  implements TrackInfoCallback
{
  final Audio623477 audio;
  final AudioItem item;

  Audio623477$17(Audio623477 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.audio.removeDialog(3);
    Audio623477.access$5300(this.audio);
    this.audio.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      // Blanked when there is no track info, so values from an earlier track are not shown.
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackComment = "";
    this.audio.trackUrl = this.item.url;
    Audio623477.access$5100(this.audio);
    // Set only after all track fields are filled, and before showDialog(2).
    this.audio.trackInfoReady = true;
    Audio623477.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
