package com.mivorio.dev731714.app798638;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio317390 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio317390 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        // Missing track info leaves artist, album and year empty. Title and description always come
        // from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set after every field is filled, before dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
    }
}
