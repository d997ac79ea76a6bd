package com.mivorio.dev731714.app798638;

final class TrackInfoUpdater implements Runnable {
  final AudioItem item;
  final Audio623470 audio;
  
  TrackInfoUpdater(final Audio623470 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    // Controls refresh before the fields are filled and before trackInfoLoaded is set, unlike
    // TrackInfoCallback.
    audio.refreshControls();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoComment = "";
    audio.trackInfoLocation = item.location;
    audio.updateTrackInfo();
    audio.trackInfoLoaded = true;
    audio.showDialog(2);
  }    
}
