package com.mivorio.dev731714.app798638;

/**
 * Fills the same fields as TrackInfoLoadedCallback with no track info.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Audio317390 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio317390 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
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
