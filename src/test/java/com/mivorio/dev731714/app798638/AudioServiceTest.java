/*
 * Exercises the audio playback service under Robolectric by sending it command intents the way a
 * screen would and recording, in arrival order, every state, error and now-playing-text broadcast
 * it emits. Setup fakes media durations, registers the local receiver, creates the service and
 * takes its instance from the binder. Each test then sets a playlist, issues actions through send,
 * and idles the main looper so posted work and broadcasts arrive before asserting. The received
 * list keeps growing across the steps of a test, so later assertions read sublists at fixed
 * offsets or clear the list first.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives AudioService as the screens do: bind with START, then the play/pause/next/stop actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every broadcast action; the receiver strips it to get the short name, and X is the
     * matching prefix for extra keys.
     */
    private static final String B = "com.mivorio.dev731714.app798638.broadcast.";
    private static final String X = "com.mivorio.dev731714.app798638.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void bindAndListen() {
        // Every data source reports a 2000 ms duration with no preparation delay, which is why
        // getDuration returns 2000 and idling 2500 ms runs a track to completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "ERROR");
        filter.addAction(B + "NOW_PLAYING_TEXT_CHANGED");
        // The filter must list the default category, or broadcasts sent with that category would
        // not match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only three actions pass the filter, so anything that is neither STATE_CHANGED
                // nor ERROR is the now-playing text.
                String action = intent.getAction().substring(B.length());
                if (action.equals("STATE_CHANGED")) {
                    // States are stored bare and the other kinds get a prefix, so a list reads
                    // like "[TEXT Chime, Preparing, Playing]".
                    received.add(intent.getStringExtra(X + "STATE"));
                } else if (action.equals("ERROR")) {
                    received.add("ERROR " + intent.getStringExtra(X + "ERROR_MESSAGE"));
                } else {
                    received.add("TEXT " + intent.getStringExtra(X + "NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        Intent start = new Intent("com.mivorio.dev731714.app798638.audio.action.START", null, context, AudioService.class);
        start.putExtra(X + "PLAYER_TYPE", 0);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind with the START intent returns a ServiceBinder whose serviceReference yields the
        // live service instance that the tests drive directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    /**
     * Builds a screen's playlist from four parallel resource arrays; the id matches the
     * PLAYLIST_ID the third test requests, so the list it loads counts as the requested one.
     */
    static Playlist screenList(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio317390/playlist_0";
        return builder.fromResources(context, R.array.Audio317390_track_files, R.array.Audio317390_track_titles,
                R.array.Audio317390_track_descriptions, R.array.Audio317390_track_types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // A negative index leaves the TRACK_INDEX extra out of the intent.
        if (trackIndex >= 0) {
            intent.putExtra(X + "TRACK_INDEX", trackIndex);
        }
        // Calls onStartCommand synchronously with startId 1, then idles the main looper so queued
        // broadcasts and player callbacks land before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesWrapsUnderRepeatAllAndStops() {
        Playlist playlist = screenList(context);
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setContinuePlayback(false);

        send(service.getPlayAction(), 1);
        assertEquals("[TEXT Chime, Preparing, Playing]", received.toString());
        assertEquals(2000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        // The first play filled entries 0 to 2, so pause and the second play are entries 3 and 4.
        assertEquals("[Paused, Playing]", received.subList(3, 5).toString());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 1 is the last track, so under repeat-all, next wraps to index 0, "Bell", and adds
        // entries 5 to 7.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Bell", service.getCurrentItem().title);
        assertEquals("[TEXT Bell, Preparing, Playing]", received.subList(5, 8).toString());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", received.get(8));
        // After stop the player is no longer prepared and the foreground notification has been
        // removed.
        assertFalse(service.isPrepared());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void lastTrackEndsTheListUnlessRepeatedStreamPlaysByUrlMissingAssetGivesError() {
        Playlist playlist = screenList(context);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // 2500 ms passes the faked 2000 ms duration, so the last track completes; without repeat
        // the list ends, the service stops and the index drops to -1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under one-track repeat the same completion replays index 1, so the service is still
        // playing after the same wait.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "live";
        service.setPlaylist(builder.addTracks(new String[] {"http://127.0.0.1:8000/live"}, new String[] {"Live"},
                new String[] {""}, new String[] {"stream"}).build());
        send(service.getPlayAction(), 0);
        // A "stream" track plays straight from its URL and reports a duration of -1.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(-1, service.getDuration());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/live"), shadowOf(service.player).getDataSource());

        builder = new Playlist.PlaylistBuilder(context);
        builder.id = "missing";
        service.setPlaylist(builder.addTracks(new String[] {"missing.wav"}, new String[] {"Gone"},
                new String[] {""}, new String[] {"asset"}).build());
        // Cleared so that only the broadcasts of the missing-asset play are compared.
        received.clear();
        send(service.getPlayAction(), 0);
        assertEquals("[Stopped, ERROR Unable to play Gone]", received.toString());
    }

    @Test
    public void playRequestForAnotherListWaitsForItsManagerToLoadIt() {
        String prefix = "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.";
        Intent play = new Intent("com.mivorio.dev731714.app798638.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYLIST_ID", "Audio317390/playlist_0");
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", prefix);
        play.putExtra(X + "TITLE", "Chime");
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(context, 0,
                new Intent(prefix + "action.LOAD"), PendingIntent.FLAG_IMMUTABLE));
        // The intent names a playlist id, its manager's prefix and a pending load intent; the test
        // expects the service to announce the title and Preparing but not yet play.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[TEXT Chime, Preparing]", received.toString());

        // The loaded list is handed over first, and the manager's PLAYLIST_LOADED broadcast then
        // lets the pending request play track 1 of it.
        AudioService.onPlaylistLoaded(screenList(context));
        Intent loaded = new Intent(prefix + "broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Audio317390/playlist_0", service.getPlaylist().id);
        assertEquals("Chime", service.getCurrentItem().title);
    }
}
