package com.mivorio.dev731714.app798638;

final class Audio623474$18 implements Runnable {
    private final /* synthetic */ Audio623474 this$0;
    private final /* synthetic */ AudioItem val$audioItem;

    Audio623474$18(Audio623474 audio623474, AudioItem audioItem) {
        this.this$0 = audio623474;
        this.val$audioItem = audioItem;
    }

    /**
     * Shows dialog 2 with empty title, artist and album, keeping only the item's uri and details.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio623474.access$5300(this.this$0);
        Audio623474.access$5500(this.this$0);
        this.this$0.infoUri = this.val$audioItem.uri;
        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoDetails = this.val$audioItem.details;
        Audio623474.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
