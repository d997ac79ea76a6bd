package com.mivorio.dev731714.app798638;

final class Audio623474TrackInfoCallback implements TrackInfoCallback {
    private final /* synthetic */ Audio317390 this$0;
    private final /* synthetic */ AudioItem val$audioItem;

    Audio623474TrackInfoCallback(Audio317390 audio623474, AudioItem audioItem) {
        this.this$0 = audio623474;
        this.val$audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed and dialog 2 is shown only after every info field has been filled in.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoYear = trackInfo.year;
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
        } else {
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog so that the dialog sees the fields as complete.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
