/*
 * Failure path for a track-info lookup: it removes dialog 3 from the activity, then shows
 * unable_to_get_track_info, and the track fields stay as they were.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623482TrackInfoErrorToast
	implements Runnable
{

	Audio623482TrackInfoErrorToast(Audio317390 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio317390 audio;
}
