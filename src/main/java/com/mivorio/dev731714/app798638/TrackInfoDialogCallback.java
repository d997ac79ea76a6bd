/*
 * Receives the result of a track-info lookup for one item and shows it on the owning Audio317390:
 * it removes the progress dialog, clears the screen's lookup fields, copies the item's title and
 * description and the tags into the screen's trackInfo fields, and then opens the track info
 * dialog that reads them.
 */
package com.mivorio.dev731714.app798638;

final class TrackInfoDialogCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio317390 activity;
  
  TrackInfoDialogCallback(final Audio317390 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
    activity.trackInfoTask = null;
    activity.gettingTrackInfo = null;
    activity.trackInfoTitle = item.title;
    // A null trackInfo still shows dialog 2 with blank artist, album and year. Title and
    // description always come from the item.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // A track lookup has no stream figures, and the dialog opens scrolled to the top.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
  }
}
