/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable
{
	private final Audio623478 owner;
	
	TrackInfoFailureToast(Audio623478 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
