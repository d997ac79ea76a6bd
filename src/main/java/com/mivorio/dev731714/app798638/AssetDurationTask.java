/*
 * Reads tags from one asset's slice of a file on the AsyncTask background thread, then hands the
 * result to the callback on the main thread. The retriever and the descriptor are both released in
 * finally, whether reading succeeds or fails, so the caller must not use the descriptor
 * afterwards.
 */
package com.mivorio.dev731714.app798638;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound, given as the asset's file descriptor, which it closes.
 */
final class AssetDurationTask extends AsyncLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetDurationTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's region of the underlying file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not a file the platform can read.
            return new TrackInfo();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
