/*
 * Robolectric tests that open Audio623486 with one real AudioService bound in, then check its
 * fresh-launch play, the share text and the track info of an asset. setUp creates the service and
 * the screen before each test. contextMenu picks entries by title from the AlertDialog that the
 * long press opens.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives Audio623486 as a user does, bound to the real AudioService; only what differs from 317390. */
@RunWith(RobolectricTestRunner.class)
public class Audio623486Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    /**
     * Created fresh in setUp for each test, from a plain intent without the fromNotification
     * extra.
     */
    private Audio623486 screen;

    @Before
    public void openWithTheRealService() {
        // Any data source is known to the shadow player, and binding to AudioService reaches this
        // test's instance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        screen = Robolectric.buildActivity(Audio623486.class, new Intent(app, Audio623486.class)).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Long-presses a row and picks the context menu entry with the title. */
    private void contextMenu(int position, String title) {
        // The long press shows the context menu as an AlertDialog whose list items are the
        // MenuItems. The entry is matched by title and clicked, and the idle runs what the click
        // posted.
        list().getChildAt(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the context menu");
    }

    @Test
    public void aFreshLaunchListsTheTracksAndPlaysTrackZeroUnderTheKey() {
        // In this screen each row view is itself the TextView, not a layout holding text1.
        assertEquals("Gong", ((TextView) list().getChildAt(0)).getText().toString());
        assertEquals("Buzzer", ((TextView) list().getChildAt(1)).getText().toString());

        Intent play = shadowOf(app).getNextStartedService();
        // Skips the START requests recorded before the play request.
        while (play.getAction().endsWith("action.START")) {
            play = shadowOf(app).getNextStartedService();
        }
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(0, play.getIntExtra("com.mivorio.dev731714.app798638.extra.TRACK_INDEX", -1));
        service.onStartCommand(play, 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Gong", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The list handed to the service carries the key as its id, the class name as its owner.
        assertEquals("Audio623486/playlist_15", service.getPlaylist().id);
    }

    @Test
    public void contextShareNamesAlbumArtistAndYear() {
        // The tags are set straight on the adapter's item, so a share built from that row sees
        // them: album Temple, artist Monks and year 1999, in that order.
        AudioItem gong = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        gong.album = "Temple";
        gong.artist = "Monks";
        gong.year = "1999";
        contextMenu(0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Gong (Temple, Monks, 1999)", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetOnlyClosesTheProgress() throws InterruptedException {
        contextMenu(1, "Track info");
        // The pick first shows a progress dialog while the lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Polls up to 500 times, about five seconds, until the screen clears pendingTask.
        for (int i = 0; i < 500 && screen.pendingTask != null; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        // Robolectric's removeDialog drops the managed dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // For an asset the lookup ends with the pending item cleared and no track-info dialog
        // shown.
        assertNull(screen.pendingItem);
        assertFalse(screen.showingTrackInfo);
    }
}
