package com.mivorio.dev731714.app798638;

final class TrackInfoDialogCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio317390 audio;
  
  TrackInfoDialogCallback(final Audio317390 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.gettingTrackInfo = null;
    audio.trackInfoTitle = item.title;
    // A null trackInfo still shows dialog 2 with blank artist, album and year. Title and
    // description always come from the item.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
