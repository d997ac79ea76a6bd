package com.mivorio.dev731714.app798638;

final class TrackInfoDialogCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio623470 audio;
  
  TrackInfoDialogCallback(final Audio623470 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    // A null trackInfo still shows dialog 2 with blank artist, album and year. Title and location
    // always come from the item.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoComment = "";
    audio.trackInfoLocation = item.location;
    audio.updateTrackInfo();
    // Set after updateTrackInfo and before refreshControls, so the refresh sees the loaded flag.
    audio.trackInfoLoaded = true;
    audio.refreshControls();
    audio.showDialog(2);
  }
}
