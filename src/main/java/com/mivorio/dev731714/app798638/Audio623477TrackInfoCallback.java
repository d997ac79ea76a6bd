package com.mivorio.dev731714.app798638;

final class Audio623477TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio317390 audio;
  final AudioItem item;

  Audio623477TrackInfoCallback(Audio317390 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.gettingTrackInfo = null;
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Blanked when there is no track info, so values from an earlier track are not shown.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // Set only after all track fields are filled, and before showDialog(2).
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
