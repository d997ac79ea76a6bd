package com.mivorio.dev731714.app798638;

final class Audio623474TrackInfoFallback implements Runnable {
    private final /* synthetic */ Audio317390 this$0;
    private final /* synthetic */ AudioItem val$audioItem;

    Audio623474TrackInfoFallback(Audio317390 audio623474, AudioItem audioItem) {
        this.this$0 = audio623474;
        this.val$audioItem = audioItem;
    }

    /**
     * Shows dialog 2 with empty artist, album and year, keeping only the item's title and
     * description.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
