package com.mivorio.dev731714.app798638;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track. A tag is null when the track has none or could not be read.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source set on the retriever. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** A track that could not be read: no tags. */
    TrackInfo() {
        title = null;
        artist = null;
        album = null;
        year = null;
    }
}
