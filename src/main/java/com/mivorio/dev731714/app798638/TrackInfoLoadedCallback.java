package com.mivorio.dev731714.app798638;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio623471 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio623471 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackState();
        audio.infoTitle = item.title;
        // Missing track info leaves artist, album and genre empty. Title and URL always come from
        // the item.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.url;
        audio.showTrackDetails();
        // Set after the details are shown and before dialog 2 opens.
        audio.trackInfoReady = true;
        audio.resetPlayer();
        audio.showDialog(2);
    }
}
