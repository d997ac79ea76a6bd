/*
 * Finishes a track-info lookup for one item on an Audio623486 screen. It removes dialog 3, clears
 * pendingTask and pendingItem, sets every trackInfo field and then shows dialog 2.
 */
package com.mivorio.dev731714.app798638;

final class Audio623486TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Audio623486 activity;
    final /* synthetic */ AudioItem item;

    Audio623486TrackInfoCallback(final Audio623486 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        // Both pending references are cleared before the dialog opens, so the screen no longer
        // holds the finished lookup.
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // With null info, artist, album and year become "". The title and description always come
        // from the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
