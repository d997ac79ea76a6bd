package com.mivorio.dev731714.app798638;

/**
 * Fills the owner's track fields from a lookup result and shows the info dialog. A null result
 * blanks artist, album and year but still shows it.
 */
final class Audio623469TrackInfoCallback implements TrackInfoCallback {
	private final Audio623469 owner;
	private final AudioItem item;
	
	Audio623469TrackInfoCallback(Audio623469 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo li) {
		owner.removeDialog(3);
		owner.hideControls();
		owner.m_title = item.title;
		if (li != null) {
			owner.m_artist = li.artist;
			owner.m_album = li.album;
			owner.m_year = li.year;
		} else {
			owner.m_artist = "";
			owner.m_album = "";
			owner.m_year = "";
		}
		owner.m_shoutcastMetaData = "";
		owner.m_description = item.description;
		owner.buildTrackInfo();
		owner.m_trackInfoShowing = true;
		owner.syncTransportControls();
		owner.showDialog(2);
	}
}
