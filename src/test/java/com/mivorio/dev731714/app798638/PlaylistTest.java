/*
 * Builds small playlists through PlaylistBuilder and checks, by asserting the current index, how
 * next and previous move under each repeat mode and shuffle setting. It also checks that a
 * shuffled order is kept through a PlaylistLoader save and load, that playlist-typed entries
 * expand into the items of an M3U served by a local HTTP server, and that an AudioItem read back
 * from a Parcel matches the one written. Each test builds its own playlists, so the only state
 * they share is the application context.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Playlist rules: advancing under the repeat modes, shuffle, expansion; AudioItem in a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of size asset tracks and passes the same array as files, titles and
     * descriptions, so for size 3 the items are t0.wav, t1.wav and t2.wav.
     */
    private static Playlist list(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio1/playlist_1", "T");
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = list(3);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // From index 0, two manual steps reach 2 and the third stays there: under the default
        // repeat mode a manual next on the last track does not move past it.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.COMPLETION);
        // A completion on the last track ends the list instead, leaving index -1.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        // Two previous steps from the ended state must end on the first track.
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        // Under ALL_TRACKS, previous on the first track wraps to the last (0 to 2), and a
        // completion on the last wraps back to 0.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.COMPLETION);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.COMPLETION);
        // ONE_TRACK makes a completion replay the same track, while a manual next still moves on
        // to index 1.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertTrue(playlist.isCurrentIndex(1));
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndItsOrderIsSaved() throws Exception {
        Playlist playlist = list(10);
        Playlist other = list(10);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The other list holds the same ten tracks but was never shuffled, so its order must
        // differ from the shuffled one.
        assertFalse(other.hasSameOrder(playlist));
        Set<Integer> played = new HashSet<>();
        for (int k = 0; k < 10; k++) {
            played.add(playlist.getCurrentIndex());
            // Ten completions starting from index 4 must visit ten distinct indices, one for each
            // track, and then end at -1 because the default repeat mode does not wrap.
            playlist.next(Playlist.AdvanceReason.COMPLETION);
        }
        assertEquals(10, played.size());
        assertEquals(-1, playlist.getCurrentIndex());

        new Playlist.PlaylistLoader(playlist).save(app, "shuffled.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "shuffled.json");
        // Saving to shuffled.json and loading into a fresh loader must restore the shuffled order,
        // not the built one.
        assertTrue(loader.toPlaylist(app).hasSameOrder(playlist));
    }

    @Test
    public void aListSetToShuffleWithoutShufflingPlaysAShuffledOrderFromItsCurrentTrack() {
        Playlist playlist = list(3);
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        for (int k = 0; k < 3; k++) {
            played.add(playlist.getCurrentIndex());
            // Index 2 is the last of three tracks, and the first test shows that a manual next
            // there stays put in plain order. Reaching three distinct indices therefore proves
            // that shuffle mode alone plays a shuffled order starting from the current track.
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(3, played.size());
    }

    @Test
    public void playlistTokenMakesAListExpandableAndExpandsFromItsM3u() throws Exception {
        // isExpandable takes the resource id of the types array and then of the files array. The
        // app's own arrays must give false.
        assertFalse(Playlist.isExpandable(app, R.array.Audio623478_track_types, R.array.Audio623478_track_files));
        Resources resources = new Resources(app.getAssets(), null, null) {
            @Override
            public String[] getStringArray(int id) {
                return id == 1 ? new String[] {"asset", "playlist"} : new String[] {"bell.wav", "http://x/a.m3u"};
            }
        };
        // The overridden Resources answers id 1 with types that include a playlist entry and any
        // other id with the files, so isExpandable(context, 1, 2) must see the playlist type.
        assertTrue(Playlist.isExpandable(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, 1, 2));

        // Port 0 picks a free port. The M3U has two entries: a relative song.mp3 with a 12-second
        // EXTINF, and an absolute live URL with duration -1.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:12,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Playlist expanded = new Playlist.PlaylistBuilder("Audio1/playlist_1", "T")
                    .addTracks(new String[] {"bell.wav", base + "list.m3u"}, new String[] {"Bell", "List"},
                            new String[] {"d1", "d2"}, new String[] {"asset", "playlist"}).build();
            // The bell asset plus one playlist entry expand into three items: the bell followed by
            // the two M3U entries in order.
            assertEquals(3, expanded.size());
            AudioItem song = expanded.getItem(1);
            // The relative song.mp3 is resolved against the M3U's base URL, takes its title from
            // EXTINF and takes description d2 from the playlist entry it came from.
            assertEquals(base + "song.mp3 Song d2", song.url + " " + song.title + " " + song.description);
            assertTrue(song.isDownloadable() && !song.type.isLiveStream());
            AudioItem radio = expanded.getItem(2);
            // The second entry, whose EXTINF duration is -1, must come out as a remote live stream
            // that is not downloadable.
            assertTrue(radio.isRemote() && radio.type.isLiveStream() && !radio.isDownloadable());

            // The server has no handler for missing.m3u and answers 404, and build must then
            // return null.
            assertNull(new Playlist.PlaylistBuilder("Audio1/playlist_1", "T").addTracks(new String[] {base + "missing.m3u"},
                    new String[] {"L"}, new String[] {"d"}, new String[] {"playlist"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Audio1/playlist_1", "T");
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        // A builder cancelled before build returns null, even for a plain asset track.
        assertNull(cancelled.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {"a"},
                new String[] {"asset"}).build());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/a.mp3", "A", "D", AudioItem.TrackType.REMOTE);
        // year is set after construction to check that a field outside the constructor also
        // travels through the Parcel.
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it must be rewound to 0 before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("1999", copy.year);
        // The copy must not match the empty item.
        assertFalse(copy.matches(AudioItem.empty()));
    }
}
