package com.mivorio.dev731714.app798638;

final class TrackInfoUpdater implements Runnable {
  final AudioItem item;
  final Audio317390 audio;
  
  TrackInfoUpdater(final Audio317390 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.gettingTrackInfo = null;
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
