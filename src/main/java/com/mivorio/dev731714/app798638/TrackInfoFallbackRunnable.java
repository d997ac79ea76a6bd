package com.mivorio.dev731714.app798638;

/**
 * Fills the same fields as TrackInfoLoadedCallback with no track info, but resets the player
 * before filling them.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Audio623471 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio623471 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.clearTrackState();
        audio.resetPlayer();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;
        audio.showTrackDetails();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
