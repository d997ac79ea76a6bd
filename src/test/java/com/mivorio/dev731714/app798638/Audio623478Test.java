/*
 * Robolectric tests that drive the Audio623478 screen bound to one real AudioService, playing the
 * host by passing the screen's recorded service starts to onStartCommand. Rows are laid out by
 * hand before they are read, and context-menu entries are picked by group id through
 * onContextItemSelected. Besides the fresh-launch case, the tests load the screen's list through
 * its PlaylistManager while another list plays. They also run the asset track-info lookup directly
 * and across a re-creation while the background work is held back.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio623478 as a user drives it, bound to the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio623478Test {
    private static final String X = "com.mivorio.dev731714.app798638.extra.";
    /**
     * The file the saved list is written to and the manager's load intent reads back.
     */
    private static final String FILE = "Audio623478_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void bindTheService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Only onCreate runs here; the tests call onStartCommand themselves with the intents the
        // screen started.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the screen's PLAY requests, as the host does. */
    private void deliverStartedServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        idle();
    }

    /**
     * The id is set on the builder before fromResources reads the four string arrays, and the
     * built list carries it, as the asserts on getPlaylist().id show.
     */
    private static Playlist list(String id, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        return builder.fromResources(RuntimeEnvironment.getApplication(), files, titles, descriptions, types).build();
    }

    private static RecyclerView rows(Audio623478 screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Measuring with 0, unspecified in both dimensions, and laying out on a 480 by 800 frame
        // makes the RecyclerView create its row views, which getChildAt needs.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** Long-presses row `position` and picks the context-menu entry of `group`. */
    private static void contextMenu(Audio623478 screen, int position, int group) {
        // The row's createContextMenu fills a fresh menu builder. The first item whose group id
        // matches goes straight to onContextItemSelected, so no dialog is involved; a missing
        // group fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu group " + group);
    }

    @Test
    public void freshLaunchListsTheTracksAndPlaysTheFirst() {
        Audio623478 screen = Robolectric.buildActivity(Audio623478.class).setup().get();
        idle();
        deliverStartedServices();

        RecyclerView rows = rows(screen);
        assertEquals(2, rows.getChildCount());
        assertEquals("Whistle", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText());
        assertEquals("Clap", ((TextView) rows.getChildAt(1).findViewById(android.R.id.text1)).getText());
        assertTrue(service.isPlaying());
        assertEquals("Audio623478/playlist_10", service.getPlaylist().id);
        assertEquals("Whistle", service.getCurrentItem().title);
        assertEquals("Whistle", ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void listLoadedByItsManagerLeavesAnotherPlayingListAloneAndSharesAlbumArtistYear() throws Exception {
        // Another screen's list plays first, so the test can check that the load below does not
        // replace it.
        service.setPlaylist(list("Audio623486/playlist_0", R.array.Audio623486_track_files,
                R.array.Audio623486_track_titles, R.array.Audio623486_track_descriptions, R.array.Audio623486_track_types));
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
        idle();
        assertTrue(service.isPlaying());

        // This screen's list was saved with the tags of its first track; the manager is loading it.
        Playlist saved = list("Audio623478/playlist_10", R.array.Audio623478_track_files,
                R.array.Audio623478_track_titles, R.array.Audio623478_track_descriptions, R.array.Audio623478_track_types);
        // Only track 0 carries tags, so the share text can be traced from this item.
        saved.getItem(0).artist = "Ann";
        saved.getItem(0).album = "Live";
        saved.getItem(0).year = "1999";
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        // Marks the manager's status as LOADING before the screen starts, as while a load is under
        // way.
        app.getSharedPreferences("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Audio623478 screen = Robolectric.buildActivity(Audio623478.class).setup().get();
        idle();
        // Runs the manager's load of FILE on the test thread, then delivers whatever the screen
        // started in response.
        Robolectric.buildService(Audio623478_PlaylistManager.class).create().get()
                .onHandleIntent(Audio623478_PlaylistManager.createLoadIntent(app, FILE));
        idle();
        deliverStartedServices();

        assertEquals(2, rows(screen).getChildCount());
        assertTrue(service.isPlaying());
        assertEquals("Audio623486/playlist_0", service.getPlaylist().id);

        // This pick is expected to start a send activity whose text names album Live, artist Ann
        // and year 1999 of the saved track 0, in that order.
        contextMenu(screen, 0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Whistle (Live, Ann, 1999)", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsTheItemTitle() throws Exception {
        Audio623478 screen = Robolectric.buildActivity(Audio623478.class).setup().get();
        idle();
        contextMenu(screen, 1, 6);
        // The task is kept before it finishes, since the screen clears infoTask once the result
        // arrives.
        AsyncTask<?, ?, ?> lookup = screen.infoTask;
        // get blocks until the background lookup is done; the idle then delivers its result on the
        // main thread.
        lookup.get();
        idle();

        assertNull(screen.infoTask);
        assertTrue(screen.showingTrackInfo);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Clap", title.getText().toString());
    }

    @Test
    public void rotationDuringAnAssetsTrackInfoWhileTheListLoadsShowsTheInfo() {
        List<Runnable> held = new ArrayList<>();
        // Holds every AsyncTask's background work in the list instead of running it, so the lookup
        // is still pending when the screen is re-created.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<Audio623478> controller = Robolectric.buildActivity(Audio623478.class).setup();
        idle();
        contextMenu(controller.get(), 1, 6);
        // The manager is loading the list again when the screen is re-created.
        app.getSharedPreferences("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Recreate replaces the screen with a new instance, and controller.get returns that new
        // one from here on.
        controller.recreate();
        // Android prepares the saved progress dialog again on re-creation; Robolectric saves no
        // managed dialog, so the test shows it as the host does.
        controller.get().showDialog(3);
        // Runs the most recently held background job on the test thread; the idle then hands its
        // result to the new screen.
        held.get(held.size() - 1).run();
        idle();

        assertTrue(controller.get().showingTrackInfo);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Clap", title.getText().toString());
    }
}
