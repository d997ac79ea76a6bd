package com.mivorio.dev731714.app798638;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio317390 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio317390 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        // Missing track info leaves artist, album and year empty. Title and description always come
        // from the item.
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
        // Set after every field is filled, before dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
