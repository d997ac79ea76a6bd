package com.mivorio.dev731714.app798638;

final class Audio623480TrackInfoCallback
    implements TrackInfoCallback
{

  Audio623480TrackInfoCallback(Audio317390 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // All fields are set before showDialog(2), so the dialog opens with this item's values.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.gettingTrackInfo = null;
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  final Audio317390 this$0;
  final AudioItem val$item;
}
