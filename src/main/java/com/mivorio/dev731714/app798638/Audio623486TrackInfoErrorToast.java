/*
 * Runnable that removes dialog 3 from an Audio623486 screen and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623486TrackInfoErrorToast implements Runnable {
    final /* synthetic */ Audio623486 activity;

    Audio623486TrackInfoErrorToast(final Audio623486 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
