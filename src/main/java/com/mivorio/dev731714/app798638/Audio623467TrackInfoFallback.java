/*
 * Opens the owner's track-info dialog for one AudioItem without fetched metadata. It sets the same
 * fields as Audio623467TrackInfoCallback does for a null TrackInfo: title and description come
 * from the item, and the other fields are empty.
 */
package com.mivorio.dev731714.app798638;

final class Audio623467TrackInfoFallback implements Runnable {
	private final Audio623467 owner;
	private final AudioItem item;
	
	Audio623467TrackInfoFallback(Audio623467 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
