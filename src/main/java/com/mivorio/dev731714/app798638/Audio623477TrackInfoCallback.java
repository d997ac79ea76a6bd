/*
 * Handles a finished track-info lookup for one item on an Audio317390 screen by swapping the
 * GETTING_TRACK_INFO_DIALOG_ID dialog for TRACK_INFO_DIALOG_ID. Before the swap it sets every
 * trackInfo field and clears trackInfoTask and gettingTrackInfo.
 */
package com.mivorio.dev731714.app798638;

final class Audio623477TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio317390 activity;
  final AudioItem item;

  Audio623477TrackInfoCallback(Audio317390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
    // With a TrackInfo, artist, album and year are copied from it. With null, all three are "", so
    // no values from an earlier track survive.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio317390.TRACK_INFO_DIALOG_ID);
  }
}
