package com.mivorio.dev731714.app798638;

final class Audio623474$17 implements TrackInfoCallback {
    private final /* synthetic */ Audio623474 this$0;
    private final /* synthetic */ AudioItem val$audioItem;

    Audio623474$17(Audio623474 audio623474, AudioItem audioItem) {
        this.this$0 = audio623474;
        this.val$audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed and dialog 2 is shown only after every info field has been filled in.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio623474.access$5300(this.this$0);
        this.this$0.infoUri = this.val$audioItem.uri;
        if (trackInfo != null) {
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
        } else {
            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDetails = this.val$audioItem.details;
        Audio623474.access$5100(this.this$0);
        // trackInfoReady is set before showDialog so that the dialog sees the fields as complete.
        this.this$0.trackInfoReady = true;
        Audio623474.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
