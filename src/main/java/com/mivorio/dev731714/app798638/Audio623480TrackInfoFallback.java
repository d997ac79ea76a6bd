package com.mivorio.dev731714.app798638;

final class Audio623480TrackInfoFallback
    implements Runnable
{

  Audio623480TrackInfoFallback(Audio317390 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run() {
    // This is the same dialog path as the received-info callback, but every looked-up field is
    // blank.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.gettingTrackInfo = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  final Audio317390 this$0;
  final AudioItem val$item;
}
