/*
 * Completes a track-info lookup for one item on an Audio317390 screen. It removes the
 * GETTING_TRACK_INFO_DIALOG_ID dialog, clears the lookup references, copies the item's title and
 * description plus any artist, album and year, and then shows TRACK_INFO_DIALOG_ID.
 */
package com.mivorio.dev731714.app798638;

final class Audio623474TrackInfoCallback implements TrackInfoCallback {
    private final Audio317390 activity;
    private final AudioItem item;

    Audio623474TrackInfoCallback(Audio317390 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
        // Cleared before the dialog opens, so the screen no longer points at the finished lookup.
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        // When info is null, year, artist and album are blanked to "" instead of keeping the
        // values of an earlier item.
        if (trackInfo != null) {
            this.activity.trackInfoYear = trackInfo.year;
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
        } else {
            this.activity.trackInfoYear = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
        }
        // trackInfoShoutcast is always blank on this path, and trackInfoScrollY restarts at 0 each
        // time.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog so that the dialog sees the fields as complete.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
    }
}
