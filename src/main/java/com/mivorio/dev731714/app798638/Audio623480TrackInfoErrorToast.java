package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623480TrackInfoErrorToast
    implements Runnable
{

  Audio623480TrackInfoErrorToast(Audio317390 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Dialog 3 is removed first, so only the message remains.
    Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }

  final Audio317390 this$0;
}
