/*
 * Opens the track-info dialog for one item when no lookup result is available, so the dialog shows
 * only the item's own title and description.
 */
package com.mivorio.dev731714.app798638;

final class Audio623474TrackInfoFallback implements Runnable {
    private final Audio317390 activity;
    private final AudioItem item;

    Audio623474TrackInfoFallback(Audio317390 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with empty artist, album and year, keeping only the item's title and
     * description.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
        // Drops the activity's references to the lookup task and to gettingTrackInfo before the
        // dialog appears.
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoYear = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The saved scroll offset goes back to 0, so the dialog opens at the top and not where an
        // earlier item left it.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
    }
}
