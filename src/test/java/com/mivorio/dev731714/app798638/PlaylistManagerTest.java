/*
 * Drives the per-screen playlist manager IntentServices with intents built the way hosts send
 * them, collecting every broadcast they emit under both screens' prefixes. Work runs synchronously
 * through onHandleIntent and the main looper is idled afterwards, so broadcasts are present when
 * asserting. State carries between steps through the saved file named by FILE and through the
 * static current playlist and status each manager exposes, so tests chain expand or save with load
 * to check round trips, staleness and cancellation.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The playlist managers run by their intents, as the Android host runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev731714.app798638.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Every manager intent names this one file, so a SAVE writes what a later LOAD in the same
     * test reads.
     */
    private static final String FILE = "Audio623478_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Broadcasts carrying the default category only match if the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers all five result names for both screens, so either manager's broadcasts are
        // captured.
        for (String screen : new String[] {"Audio623478", "Audio623485"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(Class<?> manager, String action) {
        // The screen name comes from the class name, so Audio623478_PlaylistManager yields actions
        // such as "com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.action.LOAD".
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private <T extends IntentService> T run(ServiceController<T> controller, Intent intent) {
        T service = controller.get();
        try {
            // onHandleIntent is protected, so it is invoked by reflection on the test thread
            // instead of the service's worker thread; reflection failures become AssertionError.
            java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Builds a fresh service per call; the controller overload lets a test reuse one instance so a
     * CANCEL sent earlier still applies.
     */
    private <T extends IntentService> T run(Class<T> manager, Intent intent) {
        return run(Robolectric.buildService(manager, intent).create(), intent);
    }

    /** A broadcast as "NAME STATUS-or-PLAYLIST_ID". */
    private String broadcast(int index) {
        Intent intent = received.get(index);
        String extra = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
                : intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Keeps the text after the last dot, so "...broadcast.PLAYLIST_SAVED" with neither extra
        // reads "PLAYLIST_SAVED null".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + extra;
    }

    private String last() {
        return broadcast(received.size() - 1);
    }

    @Test
    public void expandSavesAndLoadReadsTheSameList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio623478/playlist_10";
        builder.ownerClassName = PKG + "Audio623478";
        // The list has an id and owner but no tracks; EXPAND fills it from the resource arrays
        // named in the intent.
        Audio623478_PlaylistManager.setCurrentPlaylist(builder.build());
        run(Audio623478_PlaylistManager.class, intent(Audio623478_PlaylistManager.class, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio623478_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio623478_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio623478_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio623478_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("PLAYLIST_EXPANDED Audio623478/playlist_10", broadcast(0));
        // SAVE_AFTER_EXPANDING makes the save follow the expansion, so EXPANDED is first and SAVED
        // is last.
        assertEquals("PLAYLIST_SAVED null", last());
        assertEquals(PlaylistStatus.SAVED, Audio623478_PlaylistManager.readStatus(app));
        assertFalse(Audio623478_PlaylistManager.isSavingOrExpanding(app));
        Playlist expanded = Audio623478_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Clap", expanded.getItem(1).title);
        assertTrue(expanded.getItem(0).isAsset());

        // Clearing the static list forces LOAD to read the file instead of reusing the in-memory
        // list.
        Audio623478_PlaylistManager.setCurrentPlaylist(null);
        run(Audio623478_PlaylistManager.class, intent(Audio623478_PlaylistManager.class, "LOAD")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("PLAYLIST_LOADED Audio623478/playlist_10", last());
        assertEquals(PlaylistStatus.FRESH, Audio623478_PlaylistManager.readStatus(app));
        Playlist loaded = Audio623478_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("clap.wav", loaded.getUrl(1));
    }

    @Test
    public void loadAndExpandReportMissingStaleAndCancelled() {
        Intent load = intent(Audio623478_PlaylistManager.class, "LOAD");
        run(Audio623478_PlaylistManager.class, load);
        // With no saved file, LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        Audio623478_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio623478/playlist_10", null)
                .fromResources(app, R.array.Audio623478_track_files, R.array.Audio623478_track_titles,
                        R.array.Audio623478_track_descriptions, R.array.Audio623478_track_types).build());
        run(Audio623478_PlaylistManager.class, intent(Audio623478_PlaylistManager.class, "SAVE"));
        // Backdates the saved file by two days (2 * 86400000 ms); the LOAD intent carries no max
        // age, and the test expects that age to count as stale.
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        run(Audio623478_PlaylistManager.class, load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        Intent cancel = intent(Audio623478_PlaylistManager.class, "CANCEL");
        ServiceController<Audio623478_PlaylistManager> controller =
                Robolectric.buildService(Audio623478_PlaylistManager.class, cancel).create();
        // CANCEL goes to this instance through onStartCommand before any work, and the following
        // requests reuse the same controller so the cancel applies to them.
        controller.get().onStartCommand(cancel, 0, 1);
        run(controller, load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("ERROR CANCELLED_LOADING", last());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio623478_PlaylistManager.readStatus(app));

        // The cancelled expand must add exactly one broadcast, the error, and no EXPANDED result.
        int count = received.size();
        run(controller, intent(Audio623478_PlaylistManager.class, "EXPAND"));
        assertEquals(count + 1, received.size());
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio623478_PlaylistManager.readStatus(app));
    }

    @Test
    public void managerWithOtherLoaderChecksLoadsASavedList() {
        // The second screen's manager saves a list built from the first screen's arrays, then
        // loads it back from its own file.
        Audio623485_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio623485/playlist_1", null)
                .fromResources(app, R.array.Audio317390_track_files, R.array.Audio317390_track_titles,
                        R.array.Audio317390_track_descriptions, R.array.Audio317390_track_types).build());
        run(Audio623485_PlaylistManager.class, intent(Audio623485_PlaylistManager.class, "SAVE"));
        Audio623485_PlaylistManager.setCurrentPlaylist(null);
        run(Audio623485_PlaylistManager.class, intent(Audio623485_PlaylistManager.class, "LOAD"));
        assertEquals("PLAYLIST_LOADED Audio623485/playlist_1", last());
        assertEquals(PlaylistStatus.FRESH, Audio623485_PlaylistManager.readStatus(app));
        assertEquals("Chime", Audio623485_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }
}
