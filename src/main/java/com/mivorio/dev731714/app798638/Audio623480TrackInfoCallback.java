/*
 * Finishes a track-info lookup for one item on an Audio317390. It swaps the getting-info dialog
 * for the track-info dialog after clearing the lookup references and setting every trackInfo field
 * from the item and the optional TrackInfo.
 */
package com.mivorio.dev731714.app798638;

final class Audio623480TrackInfoCallback
    implements TrackInfoCallback
{

  Audio623480TrackInfoCallback(Audio317390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // All fields are set before the track info dialog is shown, so it opens with this item's values.
    activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
    activity.trackInfoTask = null;
    activity.gettingTrackInfo = null;
    activity.trackInfoTitle = item.title;
    // A null trackInfo gives "" for artist, album and year, while the title and description still
    // come from item.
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
    activity.showingTrackInfo = true;
    activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
  }

  /**
   * These fields are set only in the constructor, even though they are declared below the method
   * that reads them.
   */
  final Audio317390 activity;
  final AudioItem item;
}
