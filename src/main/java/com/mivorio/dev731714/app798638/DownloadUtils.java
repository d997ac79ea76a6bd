package com.mivorio.dev731714.app798638;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a file over HTTP, reporting progress to a listener that may abort the transfer.
 */
final class DownloadUtils {

    interface ProgressListener {
        /**
         * Told the number of bytes received so far; returns true to abort the download.
         */
        boolean onProgress(long bytes);

        /**
         * Told the size of the file before any progress, 0 when the server does not say.
         */
        void setTotalBytes(long total);

        /**
         * Number of bytes between two progress calls.
         */
        int getProgressInterval();
    }

    private DownloadUtils() {
    }

    /**
     * Downloads fromUri into toFile. A response other than 200 or of an unacceptable MIME type
     * throws IOException. onProgress is called each interval and once at the end; when it
     * returns true the transfer stops. A failed or aborted download leaves no file behind.
     */
    static void download(String fromUri, File toFile, String accept,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            long interval = listener.getProgressInterval();

            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long nextProgress = interval;
                boolean aborted = false;
                int count;
                while (!aborted && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextProgress) {
                        nextProgress = bytes + interval;
                        aborted = listener.onProgress(bytes);
                    }
                }
                complete = !aborted && !listener.onProgress(bytes);
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
