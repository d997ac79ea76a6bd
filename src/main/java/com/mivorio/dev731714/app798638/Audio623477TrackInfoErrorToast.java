/*
 * Ends a failed track-info lookup: it removes dialog 3 on the activity, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623477TrackInfoErrorToast
  implements Runnable
{
  final Audio317390 audio;

  Audio623477TrackInfoErrorToast(Audio317390 audio)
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
