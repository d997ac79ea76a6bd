/*
 * Runnable that removes dialog 3 from an Audio317390 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623483TrackInfoErrorToast implements Runnable {
	final Audio317390 audio;

	Audio623483TrackInfoErrorToast(Audio317390 a) { audio = a; }

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
