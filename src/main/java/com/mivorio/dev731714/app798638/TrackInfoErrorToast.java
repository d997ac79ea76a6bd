package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final MivorioActivity audio;
  
  TrackInfoErrorToast(final MivorioActivity audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed first. The toast uses audio as its Context. No track fields are changed.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
