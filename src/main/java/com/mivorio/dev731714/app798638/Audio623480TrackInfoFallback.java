/*
 * Shows the activity's track-info dialog for one item with no lookup data, taking only the title
 * and description from the item.
 */
package com.mivorio.dev731714.app798638;

final class Audio623480TrackInfoFallback
    implements Runnable
{

  Audio623480TrackInfoFallback(Audio317390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // This is the same dialog path as the received-info callback, but every looked-up field is
    // blank.
    activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
    activity.trackInfoTask = null;
    activity.gettingTrackInfo = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // showingTrackInfo is set after every field is written and before showDialog, so the dialog
    // reads this item's values.
    activity.showingTrackInfo = true;
    activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
  }

  final Audio317390 activity;
  final AudioItem item;
}
