/*
 * Checks how a stream server's 7.html status page is parsed into StreamInfo, and checks the
 * background lookups that report through listener callbacks on the main looper. A local HTTP
 * server serves a page whose status code and body the test changes between runs, so one
 * AudioLoadCallbacks test covers success, an HTTP error and a page that is too short. The tag
 * tasks must call back once even when they can read nothing.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    /** Runs the main looper until the task has called back (it works on a background thread). */
    private static void awaitCallback(List<?> calls) throws InterruptedException {
        // Up to 1000 rounds with 10 ms sleeps give about ten seconds. Each round idles the main
        // looper so that callbacks posted from the worker thread run, and asserting exactly one
        // call catches both a timeout and a duplicate callback.
        for (int i = 0; i < 1000 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, calls.size());
    }

    @Test
    public void parsesSevenHtmlWithCommasInTheSongTitleAndRejectsAShortPage() {
        StreamInfo info = StreamInfo.parse(
                "<html><head></head><body>12,1,40,100,9,128,Band, The - Song, live\n</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The first six comma-separated fields are numbers in the order current, status, peak,
        // max, unique listeners and bitrate. Everything after the sixth comma is the title, commas
        // included, without the trailing newline, so "Band, The - Song, live" stays whole.
        assertEquals("Band, The - Song, live", info.getSongTitle());
        // Six numbers followed by nothing give an empty title, not null.
        assertEquals("", StreamInfo.parse("<body>0,0,0,0,0,64,</body>").getSongTitle());
        assertNull(StreamInfo.parse("<body>12,1,40</body>"));
        // Three fields, or text that is not a list of numbers, give null.
        assertNull(StreamInfo.parse("<body>Not Found</body>"));
    }

    @Test
    public void streamTaskReadsTheServersSevenHtmlAndReportsFailures() throws Exception {
        final int[] status = {200};
        // One-element arrays let the server lambda read values the test changes between requests.
        final String[] page = {"<html><body>3,1,7,50,4,96,Artist - Title, Part 2</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Encoded as ISO-8859-1, one byte per character, so the declared length matches the
            // body.
            byte[] body = page[0].getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server only has a context for /7.html, so a successful result proves the task
        // derived the page URL from this ;stream.mp3 address.
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        final List<Object> calls = new ArrayList<>();
        AudioLoadCallbacks.ResultListener listener = new AudioLoadCallbacks.ResultListener() {
            @Override
            public void onResult(StreamInfo streamInfo) {
                calls.add(streamInfo);
            }

            @Override
            public void onError(String failedUrl, int code) {
                calls.add(failedUrl + " " + code);
            }
        };
        try {
            new AudioLoadCallbacks(listener).execute(url);
            awaitCallback(calls);
            // remove(0) empties the list, so the next awaitCallback waits for a new call.
            StreamInfo info = (StreamInfo) calls.remove(0);
            assertEquals(3, info.currentListeners);
            assertEquals(4, info.uniqueListeners);
            assertEquals("Artist - Title, Part 2", info.getSongTitle());

            status[0] = 404;
            new AudioLoadCallbacks(listener).execute(url);
            awaitCallback(calls);
            // A 404 reply is reported as the URL with code -1.
            assertEquals(url + " -1", calls.remove(0));

            status[0] = 200;
            page[0] = "<html><body>3,1</body></html>";
            new AudioLoadCallbacks(listener).execute(url);
            awaitCallback(calls);
            // A 200 page with only two fields is reported as code -3.
            assertEquals(url + " -3", calls.remove(0));

            // A listener with no error method of its own gets a null result.
            new AudioLoadCallbacks(calls::add).execute(url);
            awaitCallback(calls);
            // onError of that listener passes null to onResult.
            assertNull(calls.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tagTasksAlwaysCallBackWithNullTagsForWhatTheyCannotRead() throws Exception {
        // Robolectric reads no tags (its MediaMetadataRetriever is a stand-in), nor does the
        // platform from the bundled WAV files, which carry none.
        AssetFileDescriptor file =
                RuntimeEnvironment.getApplication().getAssets().openFd("sounds/bell.wav");
        List<TrackInfo> calls = new ArrayList<>();
        new AssetDurationTask(calls::add).execute(file);
        awaitCallback(calls);
        // The task closes the descriptor it was given, so the file descriptor is no longer valid
        // afterwards.
        assertFalse(file.getParcelFileDescriptor().getFileDescriptor().valid());

        // A file the platform cannot read still calls back, with no tags.
        String path = "/nonexistent/track.mp3";
        // Registering an exception for this path makes Robolectric's retriever throw when this
        // source is set.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException());
        calls.clear();
        new MetadataFetchTask(calls::add).execute(path);
        awaitCallback(calls);
        // The task still calls back, and year is null.
        assertNull(calls.get(0).year);
    }
}
