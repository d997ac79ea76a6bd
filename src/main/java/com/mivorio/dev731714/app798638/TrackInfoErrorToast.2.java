package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio623471 audio;

    TrackInfoErrorToast(Audio623471 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Closes dialog 3 and shows only a toast. No track fields are changed.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
