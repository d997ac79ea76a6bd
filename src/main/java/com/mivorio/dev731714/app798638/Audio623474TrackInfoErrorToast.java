package com.mivorio.dev731714.app798638;

import android.widget.Toast;

final class Audio623474TrackInfoErrorToast implements Runnable {
    private final /* synthetic */ Audio317390 this$0;

    Audio623474TrackInfoErrorToast(Audio317390 audio623474) {
        this.this$0 = audio623474;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
