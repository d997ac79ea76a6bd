/*
 * Drives SoundboardService by calling onStartCommand with soundboard action intents, letting 500
 * ms of main-looper time pass after each one. It then checks playback state, audio focus, position
 * and the current track. Every media source lasts two seconds, and the track titles come from
 * AudioServiceTest.screenList, where Bell is followed by Chime.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** SoundboardService started by its own soundboard.action.* intents. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String A = "com.mivorio.dev731714.app798638.soundboard.action.";

    private final Context context = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    /**
     * The 500 ms idle after each command is why a first PLAY reports position 500.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(A + action, null, context, SoundboardService.class);
        intent.putExtra("com.mivorio.dev731714.app798638.extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void soundboardActionsPlayWithFocusRestartPauseWhenNoisySkipAndStop() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        Playlist playlist = AudioServiceTest.screenList(context);
        service.setPlaylist(playlist);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        assertEquals(500, service.getCurrentPosition());
        send("PLAY", 0);
        // A PLAY of the track already playing restarts it: the position goes back to 0 and reads
        // 500 again after the idle, not 1000.
        assertEquals(500, service.getCurrentPosition());

        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        // The becoming-noisy broadcast must pause playback rather than stop it.
        assertTrue(service.isPaused());

        send("SKIP", -1);
        assertEquals("Chime", service.getCurrentItem().title);
        send("REWIND", -1);
        // SKIP with index -1 moves on from Bell to Chime, and REWIND goes back to Bell.
        assertEquals("Bell", service.getCurrentItem().title);

        send("STOP", -1);
        assertTrue(service.isStopped());
        // STOP must abandon the same focus request the service holds.
        assertEquals(service.getAudioFocusRequest(), shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }
}
