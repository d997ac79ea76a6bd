/*
 * Opens dialog 2 on an Audio623486 screen for one item when there is no lookup result, after it
 * removes dialog 3.
 */
package com.mivorio.dev731714.app798638;

final class Audio623486TrackInfoFallback implements Runnable {
    final /* synthetic */ Audio623486 activity;
    final /* synthetic */ AudioItem item;

    Audio623486TrackInfoFallback(final Audio623486 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description, with artist, album and year blanked.
        this.activity.removeDialog(3);
        // Clears pendingTask and pendingItem, so the activity no longer refers to a lookup once
        // the dialog is shown.
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set only after every field holds this item's values, and just before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
