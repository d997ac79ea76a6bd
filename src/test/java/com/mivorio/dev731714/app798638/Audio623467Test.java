/*
 * Robolectric tests that drive the Audio623467 screen against one real AudioService, bound through
 * the shadow application so that the screen and the test share the same instance. Each test opens
 * the screen with launch, which idles the main looper. Service starts are only recorded, so the
 * tests fetch the play intent with startedPlayIntent and pass it to onStartCommand themselves. The
 * track-info test runs two local HTTP servers whose shared hit count tells trackInfo when a lookup
 * has reached them and shows when a lookup was skipped.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio623467 as a user drives it, bound to the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio623467Test {
    private static final String X = "com.mivorio.dev731714.app798638.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The instance every test inspects; the screen's starts never reach it on their own, so
     * intents are handed to its onStartCommand by hand.
     */
    private AudioService service;

    @Before
    public void bindRealService() {
        // Every data source reports a 2000 ms duration and no preparation delay, so the shadow
        // player accepts any track and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /**
     * Runs create through resume with the fromNotification extra, then idles so posted work such
     * as the binding's connection callback has run before the test looks.
     */
    private Audio623467 launch(boolean fromNotification) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, Audio623467.class);
        intent.putExtra("fromNotification", fromNotification);
        Audio623467 screen = Robolectric.buildActivity(Audio623467.class, intent).setup().get();
        idle();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The play intent the screen started the service with, or null. */
    private Intent startedPlayIntent() {
        // Pops recorded starts in order and drops any whose action is not the play action. The
        // queue is consumed, so a later call sees only newer starts, and null means none was made.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getPlayAction().equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void listsItsTracksAndPlaysTrackZeroOnAFreshLaunch() {
        Audio623467 screen = launch(false);
        String[] titles = app.getResources().getStringArray(R.array.Audio623467_track_titles);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = list.getChildAt(i).findViewById(android.R.id.text1);
            assertEquals(titles[i], row.getText().toString());
        }
        Intent play = startedPlayIntent();
        assertEquals(0, play.getIntExtra(X + "TRACK_INDEX", -1));
        // Delivers the play as the host would; the idle then runs the playback work queued on the
        // main looper.
        service.onStartCommand(play, 0, 1);
        idle();
        assertEquals(titles[0], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals(service.getNowPlayingText(),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void doesNotAutoPlayWhenOpenedFromTheNotification() {
        launch(true);
        assertNull(startedPlayIntent());
        assertTrue(service.isStopped());
    }

    @Test
    public void aFreshLaunchLeavesTheTrackOfThisListThatPlaysAlone() {
        Audio623467 screen = launch(false);
        service.onStartCommand(startedPlayIntent(), 0, 1);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        service.onStartCommand(startedPlayIntent(), 0, 1);
        idle();
        String playing = service.getCurrentItem().title;

        // A second fresh launch while this list already plays must send no play and leave the
        // current track running.
        launch(false);
        assertNull(startedPlayIntent());
        assertEquals(playing, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    /** Long-presses row `position`, picks Track info and closes the dialog: "title|figures". */
    private static String trackInfo(Audio623467 screen, int position, AtomicInteger hits, int hitsAfter)
            throws InterruptedException {
        // The long press opens the context menu as a framework AlertDialog, and item 0 of its list
        // is Track info.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(position).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(0);
        // The lookup runs off the main thread, so this waits up to 500 × 10 ms, about five
        // seconds, until the servers have counted hitsAfter requests; it goes on at once if the
        // count is already reached.
        for (int i = 0; i < 500 && hits.get() < hitsAfter; i++) {
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The result comes back through the main looper, so this idles until the newest dialog is
        // the support AlertDialog holding the info.
        for (int i = 0; i < 500 && !(dialog instanceof android.support.v7.app.AlertDialog); i++) {
            idle();
            Thread.sleep(10);
            dialog = ShadowDialog.getLatestDialog();
        }
        View figures = dialog.findViewById(R.id.shoutcast_text);
        String text = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + (figures.getVisibility() == View.VISIBLE ? ((TextView) figures).getText() : "");
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Android prepares a managed dialog on every showDialog; Robolectric only when it creates
        // it, so the closed dialog is removed for the next one to be prepared.
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsSevenHtmlFiguresAndSkipsAFailedLookupNextTime()
            throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with one comma-separated line of seven fields; each answer bumps hits.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>7,1,20,100,5,128,Band - Night Song</body></html>"
                    .getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            hits.incrementAndGet();
        });
        server.start();
        HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 404 to any path, so a lookup against this host fails.
        gone.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            hits.incrementAndGet();
        });
        gone.start();
        // Both streams use the host:port/;stream.mp3 form, and the asserts expect the figures to
        // come from /7.html on the same host and port.
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        String dead = "http://127.0.0.1:" + gone.getAddress().getPort() + "/;stream.mp3";
        try {
            Audio623467 screen = launch(true);
            // The screen's manager hands it a loaded list of two live streams.
            Audio623467_PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistBuilder("Audio623467/playlist_4", "Radio").addTracks(
                            new String[]{live, dead}, new String[]{"Live", "Gone"},
                            new String[]{"", ""}, new String[]{"stream", "stream"}).build());
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                    "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            idle();

            String nl = System.getProperty("line.separator");
            // Traces the fields 7,1,20,100,5,128,song: the song follows the title after a blank
            // line, 1 shows as Online, then listeners 7 with 5 unique, peak 20, max 100 and
            // bitrate 128 kbps.
            assertEquals("Live" + nl + nl + "Band - Night Song|Online" + nl + "Listeners: 7 (5 unique)" + nl
                    + "Peak listeners: 20" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
                    trackInfo(screen, 0, hits, 1));

            // The 404 leaves only the title, with nothing after the bar, and records the failed
            // URL in lastBadHtml.
            assertEquals("Gone|", trackInfo(screen, 1, hits, 2));
            assertEquals(dead, screen.lastBadHtml);
            // Asking again shows the same result without a request: the count stays at 2, and
            // trackInfo does not wait because 2 is already reached.
            assertEquals("Gone|", trackInfo(screen, 1, hits, 2));
            assertEquals(2, hits.get());
        } finally {
            server.stop(0);
            gone.stop(0);
        }
    }
}
