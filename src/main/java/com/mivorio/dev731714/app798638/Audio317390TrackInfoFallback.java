/*
 * Runnable that opens track info for an item with no looked-up details, following the same steps
 * as Audio317390TrackInfoCallback given null. Only the title and description are filled.
 */
package com.mivorio.dev731714.app798638;

final class Audio317390TrackInfoFallback
  implements Runnable
{
  final Audio317390 activity;
  final AudioItem item;

  Audio317390TrackInfoFallback(Audio317390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed and both lookup references are cleared before the fields are set and
    // dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
