package com.mivorio.dev731714.app798638;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads one file per queued intent on a single worker thread and reports each stage as a local
 * broadcast. The caller's extras are copied into every broadcast so receivers can match it to
 * their request.
 */
public class FileDownloader extends IntentService {

    /**
     * Indicates the URI of the file to be downloaded.
     * <p>
     * This parameter is required.
     */
    static final String EXTRA_FROM_URI = "com.mivorio.dev731714.app798638.extra.FROM_URI";

    /**
     * Indicates the timestamp of the request for this file to be downloaded.
     * <p>
     * This parameter is optional.
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev731714.app798638.extra.TIMESTAMP";

    /**
     * Indicates the path to the file where the file should be downloaded to.
     * <p>
     * This parameter is required.
     */
    private static final String EXTRA_TO_PATH = "com.mivorio.dev731714.app798638.extra.TO_PATH";

    /**
     * Indicates the accept header that should be used during the file download.
     * <p>
     * This parameter is optional.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev731714.app798638.extra.ACCEPT_HEADER";

    /**
     * Indicates a list of MIME types that are not accepted for the file download.
     * <p>
     * This parameter is optional.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev731714.app798638.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Indicates whether to overwrite an existing file or not.
     */
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev731714.app798638.extra.OVERWRITE";


    /**
     * Indicates the Action to cancel a file download.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev731714.app798638.FileDownloader.action.CANCEL";


    /**
     * Indicates that the file has started downloading.
     */
    static final String ACTION_DOWNLOADING
            = "com.mivorio.dev731714.app798638.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Indicates that the file has been downloaded successfully.
     */
    static final String ACTION_DOWNLOADED
            = "com.mivorio.dev731714.app798638.FileDownloader.broadcast.DOWNLOADED";


    /**
     * Indicates that the file download has been cancelled.
     */
    static final String ACTION_CANCELLED
            = "com.mivorio.dev731714.app798638.FileDownloader.broadcast.CANCELLED";

    /**
     * Indicates that file is being downloaded.
     */
    static final String ACTION_PROGRESS
            = "com.mivorio.dev731714.app798638.FileDownloader.broadcast.PROGRESS";

    /**
     * Indicates that an error has been encountered while downloading the file.
     */
    static final String ACTION_ERROR
            = "com.mivorio.dev731714.app798638.FileDownloader.broadcast.ERROR";



    /**
     * Indicates the number of bytes downloaded during a progress update.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev731714.app798638.extra.PROGRESS_BYTES";

    /**
     * Indicates the total number of bytes to be downloaded.
     */
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev731714.app798638.extra.TOTAL_BYTES";

    /**
     * Indicates the message of an error that occurred during the download.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE";


    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    volatile DownloadListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }


    /**
     * Downloads the file specified by `fromUri`, and saves it once
     * downloaded to path specified by `toPath`.
     *
     * @param fromUri               The URI of the file to be downloaded.
     * @param toPath                Path to save the downloaded file to.
     * @param accept                The accept header to use for the download, may be null.
     * @param unacceptableMimeTypes If non-null, is a list of
     *                              MIME types that are not accepted for the download.
     * @param overwrite             if True and file already exists, it will overwrite it, else it won't download
     *                              the file.
     * @param original              The Intent that caused this request to be made.
     * @return An instance of File pointing to the saved file, otherwise <code>null</code>.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String accept,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent original) {
        File result = null;
        File toFile;

        // Null inputs give null, which the caller treats as "nothing to announce".
        if (fromUri == null || (toPath == null)) {
            return null;
        }

        toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI.
        if (toFile.isDirectory()) {

            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // An existing file is returned as the result without downloading, so the caller still
        // broadcasts DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Hold a WiFi lock so that the WiFi is kept awake for
        // the duration of the download.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wl != null) {
                // Not reference counted, so one release frees the lock however often it was
                // acquired. The finally block only releases when held, which also covers a failed
                // acquire.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            Intent dlIntent = new Intent();
            dlIntent.setAction(ACTION_DOWNLOADING);
            dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (original != null) {
                dlIntent.putExtras(original.getExtras());
            }
            // Set after copying the original extras so these values replace any copied ones. The
            // path is the resolved file, not the directory that was passed in.
            dlIntent.putExtra(EXTRA_FROM_URI, fromUri);
            dlIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(dlIntent);

            // Kept in a field so onDestroy and a cancel request can flag the running download.
            listener = new DownloadListener(fromUri, new Intent(original));
            DownloadUtils.download(fromUri, toFile, accept, unacceptableMimeTypes, listener);
            result = toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), original);
        } finally {
            if ((wl != null) && wl.isHeld()) {
                wl.release();
            }
        }

        return result;
    }

    private void sendErrorBroadcast(String uri, String message, Intent original) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original);
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String uri, Intent original) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original);
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Both flags are set: this one suppresses DOWNLOADED, and the listener's one makes
        // onProgress ask the download to stop.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp and turns off the age check on cancel requests.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || (destPath == null)) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(sourceUri, destPath, accept, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled download never produces DOWNLOADED even if a
        // file was returned.
        if (cancelled) {
            sendCancelledBroadcast(sourceUri, intent);
            return;
        }

        if (result != null) {
            String fromUri = sourceUri;
            String toPath = result.getAbsolutePath();

            Intent dlIntent = new Intent();
            dlIntent.setAction(ACTION_DOWNLOADED);
            dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                dlIntent.putExtras(intent.getExtras());
            }
            dlIntent.putExtra(EXTRA_FROM_URI, fromUri);
            dlIntent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(dlIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Handled here on the main thread because the worker is busy with the current
                // download. A cancel reaching onHandleIntent would only run after it.
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);

                    // A cancel request older than the current download does not apply to it.
                    boolean invalidTimestamp = (timestamp == 0) || (this.timestamp == 0) ? false : (timestamp < this.timestamp);
                    // A cancel without a URI stops whatever is running. An empty URI never
                    // matches.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && !invalidTimestamp)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        sendCancelledBroadcast(sourceUri, intent);
                        return START_NOT_STICKY;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadListener implements DownloadUtils.ProgressListener {

        private String uri;
        private long totalBytes;

        volatile boolean cancelled;

        private Intent intent;

        DownloadListener(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        // Returns true when the download should be aborted.
        @Override
        public final boolean onProgress(long progress) {
            // No progress broadcasts go out once cancelled.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(uri, progress, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        // Number of bytes between progress updates: 5% of the total, at least 2 MB.
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MB total gives 5 MB, a 10 MB total gives 2 MB. An unset total of 0
            // gives 2 MB. Totals too large for an int clamp to Integer.MAX_VALUE rather than
            // wrapping.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }


    private void sendProgressBroadcast(String uri, long progressBytes, long totalBytes, Intent original) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
