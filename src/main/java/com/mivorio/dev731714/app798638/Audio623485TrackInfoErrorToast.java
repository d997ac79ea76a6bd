/*
 * Runnable for a failed track-info lookup on an Audio317390 that removes dialog 3 and then shows a
 * long unable_to_get_track_info toast.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623485TrackInfoErrorToast
		implements Runnable
{
	final Audio317390 audio;

	Audio623485TrackInfoErrorToast(Audio317390 audio)
	{
		this.audio = audio;
	}
  
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
