package com.mivorio.dev731714.app798638;

/**
 * Receives the tags a tag lookup (AssetDurationTask, MetadataFetchTask) read. Unless the lookup is
 * cancelled it is always called, on the UI thread, with a TrackInfo whose tags are null when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
