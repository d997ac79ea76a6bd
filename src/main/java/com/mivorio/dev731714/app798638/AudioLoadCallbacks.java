package com.mivorio.dev731714.app798638;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up a live stream's figures: reads the /7.html page of the SHOUTcast server the stream URL
 * names and gives a StreamInfo to its listener, on the UI thread.
 */
final class AudioLoadCallbacks extends AsyncLoader<String, StreamInfo> {

    /** Failure codes: -1 and -3 are lasting (no 7.html page, or not one it can read). */
    static final int ERROR_NO_PAGE = -1;
    static final int ERROR_UNREACHABLE = -2;
    static final int ERROR_UNREADABLE = -3;

    /** A 7.html page is a few hundred bytes; a server that answers with audio is cut off here. */
    private static final int PAGE_LIMIT = 4096;
    private static final int TIMEOUT_MILLIS = 15000;

    interface ResultListener {
        void onResult(StreamInfo streamInfo);

        /**
         * Called instead of onResult when the lookup fails, with the stream URL that was looked up
         * and an ERROR_ code. A listener that does not handle errors gets a null result.
         */
        default void onError(String url, int code) {
            onResult(null);
        }
    }

    private final ResultListener listener;
    private String url;
    private int error;

    AudioLoadCallbacks(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast serves its pages only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_PAGE;
                return null;
            }
            char[] text = new char[PAGE_LIMIT];
            int length = 0;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1")) {
                int n;
                while (length < text.length
                        && (n = reader.read(text, length, text.length - length)) > 0) {
                    length += n;
                }
            }
            StreamInfo streamInfo = StreamInfo.parse(new String(text, 0, length));
            if (streamInfo == null) {
                error = ERROR_UNREADABLE;
            }
            return streamInfo;
        } catch (MalformedURLException e) {
            error = ERROR_NO_PAGE;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (streamInfo != null) {
            listener.onResult(streamInfo);
        } else {
            listener.onError(url, error);
        }
    }
}
