/*
 * Takes the track info result for one item, closes dialog 3 and clears the owner's pending
 * request, then copies the item's title and description and the result's artist, album and year
 * into the owner and shows dialog 2.
 */
package com.mivorio.dev731714.app798638;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	private final Audio623478 owner;
	private final AudioItem item;

	TrackInfoLoadCallback(Audio623478 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, never null.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always empty on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every track field is assigned before the dialog is shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
