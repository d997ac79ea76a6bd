/*
 * Reports a failed track-info lookup: it removes dialog 3 on the activity and shows a long toast,
 * and leaves every track-info field as it was.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio317390TrackInfoErrorToast
  implements Runnable
{
  final Audio317390 activity;

  Audio317390TrackInfoErrorToast(Audio317390 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes the progress dialog first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
