/*
 * Applies fetched track metadata for one AudioItem to the owning Audio623467: it closes dialog 3,
 * clears metadataTask and trackInfoItem, fills the trackInfo fields, resets trackInfoScrollY to 0
 * and opens dialog 2.
 */
package com.mivorio.dev731714.app798638;

final class Audio623467TrackInfoCallback implements TrackInfoCallback {
	private final Audio623467 owner;
	private final AudioItem item;
	
	Audio623467TrackInfoCallback(Audio623467 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo li) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (li != null) {
			owner.trackInfoArtist = li.artist;
			owner.trackInfoAlbum = li.album;
			owner.trackInfoYear = li.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
