/*
 * A media playback service built on AudioService that maps action strings to the base class's
 * playback methods. onStartCommand dispatches each known action to one of them. Audio focus is
 * requested and released through focusListener, with a cached AudioFocusRequest on API 26 and up
 * and the music stream type below that. While the service exists, a receiver for the
 * becoming-noisy broadcast feeds a pause intent straight into onStartCommand.
 */
package com.mivorio.dev731714.app798638;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Active from onCreate to onDestroy; when audio output is about to switch to the device
     * speaker, it pauses playback by calling onStartCommand directly instead of starting the
     * service again.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent newIntent = new Intent("com.mivorio.dev731714.app798638.soundboard.action.PAUSE", null, context, AudioService.class);
				// The extra is set on the intent, but the PAUSE branch of onStartCommand calls
				// pause(true) without reading it.
				newIntent.putExtra("com.mivorio.dev731714.app798638.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(newIntent, 0, 0);
            }
        }
    };

    /**
     * Built lazily by getAudioFocusRequest and reused afterwards.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    protected final void onTrackDuration(String url, long duration) {
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev731714.app798638.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev731714.app798638.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev731714.app798638.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev731714.app798638.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "com.mivorio.dev731714.app798638.soundboard.action.REWIND";
    }

    @Override
    final int getStartMode() {
        return START_STICKY;
    }

    @Override
    final int getServiceMode() {
        // Declares this as a media playback foreground service.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification update and the change broadcast, so
        // anything reacting to notifyPlaybackChanged sees Playing.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackChanged();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached so that releasing focus passes the same request object that was
        // used to request it.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
		super.onCreate();
        try {
            // Registered on the application context, and onDestroy unregisters from that same
            // context; exceptions here are caught and discarded.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
		super.onDestroy();
        try {
            // Any exception, such as when the receiver is not registered, is caught and discarded.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is marked NO_FOCUS only if it was FOCUSED and the listener reports the release
            // succeeded; otherwise the state is left unchanged.
            if (audioFocus == AudioFocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest())) {
                audioFocus = AudioFocusState.NO_FOCUS;
            }
        } else {
            if (audioFocus == AudioFocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
                audioFocus = AudioFocusState.NO_FOCUS;
            }
        }
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Does nothing when focus is already held; the state turns FOCUSED only when the
            // listener reports the request was granted.
            if (audioFocus != AudioFocusState.FOCUSED && focusListener != null && focusListener.requestFocus(getAudioFocusRequest())) {
                audioFocus = AudioFocusState.FOCUSED;
            }
        } else {
            if (audioFocus != AudioFocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = AudioFocusState.FOCUSED;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and unknown actions fall through without effect.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app798638.soundboard.action.PLAY".equals(action)) {
                playFromIntent(intent);
            } else if ("com.mivorio.dev731714.app798638.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev731714.app798638.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev731714.app798638.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev731714.app798638.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev731714.app798638.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev731714.app798638.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev731714.app798638.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // Returns START_NOT_STICKY for every intent, null and unknown ones included.
        return START_NOT_STICKY;
    }

    @Override
    final void playFromIntent(Intent intent) {
        // If something is already playing and the player can seek, it is rewound to position 0
        // before the base class handles the new request.
        if (playbackState == PlaybackState.Playing && player != null && player.supports(MediaCommands.Command.SEEK_TO)) {
            player.seekTo(0);
        }

        super.playFromIntent(intent);
    }

    /**
     * The playback lifecycle hooks from here on do no extra work in this service.
     */
    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }
}
