package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final MivorioActivity activity;
  
  TrackInfoErrorToast(final MivorioActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed first. The toast uses the activity as its Context. No track fields are changed.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
