/*
 * Runnable that opens the track-info dialog for an item when no details are available. It leaves
 * the Audio317390 in the same state as a callback that received null.
 */
package com.mivorio.dev731714.app798638;

final class Audio623477TrackInfoFallback
  implements Runnable
{
  final Audio317390 activity;
  final AudioItem item;

  Audio623477TrackInfoFallback(Audio317390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same steps as the track info callback, but every field except the title and description is
    // blanked.
    this.activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
    // Both lookup references are cleared here as well, so the screen holds no finished lookup once
    // the dialog shows.
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // The flag is set before showDialog, matching the callback's order.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
  }
}
