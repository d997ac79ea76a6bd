/*
 * Finishes a track-info lookup for one item on an Audio317390 screen by removing dialog 3,
 * clearing trackInfoTask and gettingTrackInfo, filling the trackInfo fields and then showing
 * dialog 2. The title and description always come from the item.
 */
package com.mivorio.dev731714.app798638;

final class Audio317390TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio317390 activity;
  final AudioItem item;

  Audio317390TrackInfoCallback(Audio317390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
    // When trackInfo is null, artist, album and year become "" rather than keeping the last
    // track's values.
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
    this.activity.showDialog(2);
  }
}
