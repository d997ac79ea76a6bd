/*
 * Robolectric tests that drive the Audio317390 screen through its views, menus and dialogs while
 * the real AudioService, built in the same process, answers its bind. Robolectric records started
 * services without running them, so deliver pulls each start intent from the application shadow,
 * passes it to onStartCommand and idles the main looper so the service's updates reach the views.
 * Each test checks both sides: the extras the screen sent and the state the service and views end
 * in. Dialogs and toasts are read back through the shadows.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Drives the Audio317390 screen as a user does, bound to the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio317390Test {
    /**
     * Prefixes of the extra names the screen puts on its AudioService intents and on its
     * SetRingtoneService intents.
     */
    private static final String X = "com.mivorio.dev731714.app798638.extra.";
    private static final String RINGTONE = "com.mivorio.dev731714.app798638.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio317390> controller;
    private Audio317390 screen;

    @Before
    public void openWithTheRealService() {
        // Every media source reports a 2000 ms duration and no preparation delay, which is why the
        // total time label reads 0:02.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Makes the screen's bindService receive the real service's binder, so the screen and the
        // test act on the same AudioService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // setup takes the screen through create, start, resume and visible, so its views and its
        // bind exist before each test.
        controller = Robolectric.buildActivity(Audio317390.class, new Intent(app, Audio317390.class)).setup();
        screen = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Idling first lets posted adapter updates run; the explicit layout then makes the
        // RecyclerView create child views, since nothing draws in a test. Children are indexed as
        // laid out, which matches track positions only while the list is unscrolled.
        idle();
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The next service intent the screen started, past its binding intents. */
    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Skips start intents whose action ends in action.START, so the first one returned is the
        // command the test acts on; null when nothing else was started.
        while (intent != null && intent.getAction() != null && intent.getAction().endsWith("action.START")) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    /** Hands the intent the screen started to the service, as the host does. */
    private Intent deliver(String action) {
        Intent intent = nextStarted();
        assertEquals("com.mivorio.dev731714.app798638.audio.action." + action, intent.getAction());
        // The intent is handed to onStartCommand by hand, and the idle lets the service's
        // main-thread work and the screen's updates run before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    /** Long-presses a row and picks the context menu entry with the title. */
    private void contextMenu(int position, String title) {
        // Robolectric shows the long-press context menu as an AlertDialog whose list items are the
        // MenuItems, so the entry is found by its title and clicked by position.
        row(position).performLongClick();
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

    private Dialog awaitTrackInfoDialog() throws InterruptedException {
        // The lookup runs off the main thread, so this polls up to 500 rounds of 10 ms, about five
        // seconds, idling the looper each time so the callback that sets showingTrackInfo can run.
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromTheLauncherAndListsItsTracks() {
        // The launcher's first list entry opens the first playlist, whose screen is titled Sounds
        // 1 and lists Bell then Chime with no track loaded yet.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio317390.class, opened).setup().get();
        assertEquals("Sounds 1", screen.getTitle().toString());
        assertEquals("Bell", ((TextView) row(0)).getText().toString());
        assertEquals("Chime", ((TextView) row(1)).getText().toString());
        assertEquals(getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Home as up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRowTapPlaysTheTrackThroughTheService() {
        row(1).performClick();
        // Row 1 sends PLAY with TRACK_INDEX 1; once the service handles it, the service, the pause
        // button and the title all show Chime playing.
        assertEquals(1, deliver("PLAY").getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertEquals("Chime", text(R.id.track_title));
    }

    @Test
    public void playPauseNextAndPrevButtonsSendTheirActions() {
        // With nothing chosen, play sends index 0 and player type 0; pause, next and prev then
        // each send their own action, and the title follows the service from Bell to Chime and
        // back.
        screen.findViewById(R.id.play).performClick();
        Intent play = deliver("PLAY");
        assertEquals(0, play.getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals(0, play.getIntExtra(X + "PLAYER_TYPE", -1));
        assertTrue(shows(R.id.pause));
        screen.findViewById(R.id.pause).performClick();
        deliver("PAUSE");
        assertTrue(service.isPaused());
        assertTrue(shows(R.id.play));
        screen.findViewById(R.id.next).performClick();
        deliver("NEXT");
        assertEquals("Chime", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        deliver("PREV");
        assertEquals("Bell", text(R.id.track_title));
    }

    @Test
    public void prevAndNextMoveOnlyTheListWhenTheServicePlaysAnotherList() {
        // Once the service holds a different playlist, next starts no service intent and only
        // moves the list's activated row from 0 to 1.
        service.setPlaylist(new Playlist.PlaylistBuilder("Audio623467/playlist_4", "Sounds 2").build());
        screen.findViewById(R.id.next).performClick();
        assertNull(nextStarted());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void seekBarAndTimeLabelsFollowThePosition() {
        row(0).performClick();
        deliver("PLAY");
        assertEquals("0:02", text(R.id.time_total));
        // Seeking to 1500 ms sets the seek bar to 1500 and the label to 0:01, since 1500 / 1000
        // truncates to 1 second.
        service.seekTo(1500);
        idle();
        assertEquals(1500, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theTimeLabelBlinksWhilePaused() {
        row(0).performClick();
        deliver("PLAY");
        screen.findViewById(R.id.pause).performClick();
        deliver("PAUSE");
        // While paused the current-time label toggles every 500 ms, hidden then shown then hidden;
        // after play resumes it is visible again.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertFalse(shows(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(shows(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertFalse(shows(R.id.time_current));
        screen.findViewById(R.id.play).performClick();
        deliver("PLAY");
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        assertTrue(shows(R.id.time_current));
    }

    private Menu preparedOptionsMenu(Activity activity) {
        // A PopupMenu supplies a real Menu to inflate and prepare, so the checked states
        // onPrepareOptionsMenu sets can be read back.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleWithToastsAndAreKept() {
        // The repeat indicator cycles through three modes with a toast each; the fourth click
        // wraps back to repeating the current track.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (String toast : toasts) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A second screen built without extras shows both kept modes checked in its menu, and its
        // shuffle indicator turns shuffle off.
        Audio317390 again = Robolectric.buildActivity(Audio317390.class).setup().get();
        Menu menu = preparedOptionsMenu(again);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentStopsAndSetsModes() {
        // Before any track plays, share sends the text for Bell, and going to the current track
        // only toasts that there is none.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bell", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(1).performClick();
        deliver("PLAY");
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver("STOP");
        assertTrue(service.isStopped());
        assertTrue(shows(R.id.play));

        // Modes chosen from the options menu show as checked on the next prepare and reach the
        // service.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        Menu menu = preparedOptionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheAssetsTitleAndDescription() throws InterruptedException {
        // The info for the first asset shows the item's title and description and hides the artist
        // line.
        contextMenu(0, "Track info");
        Dialog info = awaitTrackInfoDialog();
        assertEquals("Bell", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short bell sound", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        List<Runnable> held = new ArrayList<>();
        // Holding background runnables lets the progress dialog be cancelled before the lookup
        // runs; running it afterwards must neither show the info nor leave the task on the screen.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        contextMenu(1, "Track info");
        AsyncLoader task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        held.get(0).run();
        idle();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStoragePermissionToTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings is denied first: picking the ringtone asks for it in a dialog, and
        // confirming opens the system settings screen for a result.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as ringtone");
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // With write settings now allowed, returning from that screen leads to the storage
        // permission request, and granting it starts SetRingtoneService with type 1, the
        // RingtoneManager ringtone value.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertRingtoneService("Bell", 1);

        // With both permissions held, notification and alarm go straight to the service with types
        // 2 and 4, the RingtoneManager values for those sounds.
        contextMenu(1, "Set as notification sound");
        assertRingtoneService("Chime", 2);
        contextMenu(0, "Set as alarm sound");
        assertRingtoneService("Bell", 4);
    }

    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Checks that the service intent carries the item, the playlist's asset folder "sounds" and
     * the expected RingtoneManager type.
     */
    private void assertRingtoneService(String title, int type) {
        Intent started = nextStarted();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(title, ((AudioItem) started.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("sounds", started.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(type, started.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsToldInAToast() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio317390/playlist_0", "Sounds 1");
        // A playlist with one live stream track, announced by the loaded broadcast, replaces the
        // list, and the screen then starts the manager's save action.
        Audio317390_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{"http://127.0.0.1:1/live"},
                new String[]{"Radio"}, new String[]{""}, new String[]{"stream"}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio317390_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("Radio", ((TextView) row(0)).getText().toString());
        assertEquals(Audio317390_PlaylistManager.ACTION_SAVE, nextStarted().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Neither refusal, a stream as alarm or no mounted storage, may start SetRingtoneService;
        // each ends in its own toast.
        contextMenu(0, "Set as alarm sound");
        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as notification sound");
        assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }

    @Test
    public void contextShareSendsTheTrackText() {
        // The context menu's share uses the track of the pressed row, here Chime.
        contextMenu(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlayingTrack() throws InterruptedException {
        row(1).performClick();
        deliver("PLAY");
        contextMenu(0, "Track info");
        awaitTrackInfoDialog();
        // Recreating the screen, as on rotation, must bring back the open track info dialog for
        // Bell and keep showing Chime as playing.
        controller.recreate();
        screen = controller.get();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Bell", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void rotationDoesNotPlayTheLaunchsAutoPlayTrackAgain() {
        // An AutoPlayTrack extra plays its track once on launch; after a stop, recreating with the
        // same intent must start nothing and leave the service stopped.
        controller = Robolectric.buildActivity(Audio317390.class,
                new Intent(app, Audio317390.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        idle();
        assertEquals(1, deliver("PLAY").getIntExtra(X + "TRACK_INDEX", -1));
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver("STOP");
        controller.recreate();
        screen = controller.get();
        idle();
        assertNull(nextStarted());
        assertTrue(service.isStopped());
    }

    private String getString(int id) {
        return app.getString(id);
    }
}
