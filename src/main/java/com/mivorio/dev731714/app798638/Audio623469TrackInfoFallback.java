package com.mivorio.dev731714.app798638;

/**
 * Shows the info dialog with only the item's title and description. Every looked-up field,
 * including stream metadata, is blanked.
 */
final class Audio623469TrackInfoFallback implements Runnable {
	private final Audio623469 owner;
	private final AudioItem item;
	
	Audio623469TrackInfoFallback(Audio623469 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideControls();
		owner.syncTransportControls();
		owner.m_title = item.title;
		owner.m_artist = "";
		owner.m_album = "";
		owner.m_year = "";
		owner.m_shoutcastMetaData = "";
		owner.m_description = item.description;
		owner.buildTrackInfo();
		owner.m_trackInfoShowing = true;
		owner.showDialog(2);
	}
}
