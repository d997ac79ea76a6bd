/*
 * Closes dialog 3 on the owning Audio623467 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623469TrackInfoErrorToast implements Runnable {
	private final Audio623467 owner;
	
	Audio623469TrackInfoErrorToast(Audio623467 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
