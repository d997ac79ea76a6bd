/*
 * Ends a failed track-info lookup. It removes the activity's dialog with
 * GETTING_TRACK_INFO_DIALOG_ID, then shows unable_to_get_track_info as a long toast, and changes
 * no track-info field.
 */
package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623474TrackInfoErrorToast implements Runnable {
    private final Audio317390 activity;

    Audio623474TrackInfoErrorToast(Audio317390 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio317390.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
