/*
 * A Runnable that closes dialog 3 and clears the owner's pending request. It then fills the
 * track-info fields from the item alone, with empty artist, album, year and shoutcast values,
 * before showing dialog 2.
 */
package com.mivorio.dev731714.app798638;

final class TrackInfoFallbackTask implements Runnable
{
	private final Audio623478 owner;
	private final AudioItem item;
	
	TrackInfoFallbackTask(Audio623478 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
