/*
 * Runs when a track-info lookup fails. It removes the dialog with GETTING_TRACK_INFO_DIALOG_ID
 * from the activity and shows unable_to_get_track_info as a long toast, and no track-info field
 * changes.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623480TrackInfoErrorToast
    implements Runnable
{

  Audio623480TrackInfoErrorToast(Audio317390 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
    // Dialog 3 is removed first, so only the message remains.
    Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }

  final Audio317390 activity;
}
