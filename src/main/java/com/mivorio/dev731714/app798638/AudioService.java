package com.mivorio.dev731714.app798638;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the bound playlist with MediaPlayer: asset tracks from the playlist's asset folder, remote
 * files and streams by URL. The screens bind it with audio.action.START, start it with the actions
 * of get*Action() and follow it through local broadcasts; a notification shows while it plays.
 */
public class AudioService extends Service {

	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	enum AudioFocusState {FOCUSED, NO_FOCUS}

	/**
	 * What the player can do with its current source: a live stream cannot seek.
	 */
	interface MediaCommands {
		enum Command {SEEK_TO}

		boolean supports(Command command);

		void seekTo(int msec);
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app798638.audio.action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev731714.app798638.broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app798638.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The list a playlist manager loaded last, handed over by onPlaylistLoaded. */
	private static volatile Playlist loadedPlaylist;

	/** Where a newly prepared track starts, in ms. */
	public int startPosition;
	PlaybackState playbackState = PlaybackState.Stopped;
	/** The player, made when the first track is prepared. */
	Player player;
	FocusListener focusListener;
	AudioFocusState audioFocus = AudioFocusState.NO_FOCUS;

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean prepared;
	private boolean continuePlayback = true;
	private int playerType;
	/** A play request that waits for its playlist to be loaded. */
	private Intent pendingPlay;
	private BroadcastReceiver playlistReceiver;

	/**
	 * Called by the playlist managers after a fresh load, on their worker thread: keeps the list
	 * for a play request that waits for it.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Called by the playlist managers after an expand, with the expanded list. There is nothing to
	 * hand over: the screen gives the service the expanded list (setPlaylist).
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	/** MediaPlayer with the commands its current source supports. */
	class Player extends MediaPlayer implements MediaCommands {
		@Override
		public boolean supports(Command command) {
			return prepared && !isStreaming();
		}
	}

	/**
	 * Asks the AudioManager for focus; a loss pauses playback, and a lasting loss gives focus up.
	 */
	class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		@TargetApi(Build.VERSION_CODES.O)
		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@TargetApi(Build.VERSION_CODES.O)
		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				audioFocus = AudioFocusState.FOCUSED;
				return;
			}
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				audioFocus = AudioFocusState.NO_FOCUS;
			}
			if (isPlaying()) {
				pause(false);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		focusListener = new FocusListener();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		stopPlayback();
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * A null intent or an unknown action is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				playFromIntent(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getPrevAction().equals(action)) {
				rewind();
			}
		}
		return getStartMode();
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPrevAction() {
		return ACTION_PREFIX + "PREV";
	}

	/** What onStartCommand returns. */
	int getStartMode() {
		return START_NOT_STICKY;
	}

	/** The foreground service type the notification is shown with. */
	int getServiceMode() {
		return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	@TargetApi(Build.VERSION_CODES.O)
	AudioFocusRequest getAudioFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusListener)
				.build();
	}

	/** Called before the player starts; the plain service plays without audio focus. */
	void requestFocus() {
	}

	/** Called when playback pauses or stops; the plain service holds no audio focus. */
	void releaseFocus() {
	}

	/** Called once a prepared track's duration (ms, -1 for a stream) is known. */
	protected void onTrackDuration(String url, long duration) {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	/** Called when the player is reset for another track. */
	protected void onPlaybackReset() {
	}

	protected void onSourceChanged(String source) {
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The list the play, next and prev actions play from; the track playing now plays on.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * When false, a play request for the track that is playing starts it again from
	 * startPosition; when true (the default) it plays on.
	 */
	public void setContinuePlayback(boolean continuePlayback) {
		this.continuePlayback = continuePlayback;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** True when the current track is a live stream. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.type.isLiveStream();
	}

	/** True when a track is loaded in the player. */
	public boolean isPrepared() {
		return prepared;
	}

	/** The track the player holds, or null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Position in ms, -1 when no track is loaded. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when unknown. */
	public int getDuration() {
		return prepared && !isStreaming() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (player != null && player.supports(MediaCommands.Command.SEEK_TO)) {
			player.seekTo(position);
			Intent broadcast = newBroadcast("POSITION_CHANGED");
			broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays TRACK_INDEX (default: the current index) of the playlist. A request naming another
	 * playlist (PLAYLIST_ID) first has PLAYLIST_LOAD_INTENT load it.
	 */
	void playFromIntent(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			loadPlaylist(intent, playlistId);
			return;
		}
		if (playlist == null || playlist.size() == 0) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		play(playlist.isValidIndex(index) ? index : 0);
	}

	/** Plays the track of the bound playlist whose URL is the intent's data. */
	void playUrl(Intent intent) {
		int index = playlist != null ? playlist.indexOfUrl(intent.getDataString()) : -1;
		if (index == -1) {
			sendError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		play(index);
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			playFromIntent(intent);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	/**
	 * Pauses a playing track; a pause that the user asked for also gives audio focus up.
	 */
	void pause(boolean releaseFocus) {
		if (isPlaying()) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			updateNotification(nowPlayingText);
			notifyPlaybackChanged();
			onPlaybackPaused();
			if (releaseFocus) {
				releaseFocus();
			}
		}
	}

	void stopPlayback() {
		cancelPendingPlay();
		if (player != null) {
			player.reset();
		}
		prepared = false;
		if (!isStopped()) {
			setPlaybackState(PlaybackState.Stopped);
			notifyPlaybackChanged();
			onPlaybackStopped();
		}
		releaseFocus();
		stopForeground(true);
		stopSelf();
	}

	/** Plays the next track in play order (repeat ALL_TRACKS goes round to the first). */
	void skip() {
		if (playlist != null && playlist.size() > 0) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
	}

	/** Plays the previous track in play order. */
	void rewind() {
		if (playlist != null && playlist.size() > 0) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
	}

	/**
	 * Called when the prepared track starts playing: reports Playing.
	 */
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyPlaybackChanged();
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/** Sends STATE_CHANGED with the state. */
	void notifyPlaybackChanged() {
		Intent broadcast = newBroadcast("STATE_CHANGED");
		broadcast.putExtra(EXTRA_PREFIX + "STATE", playbackState.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(broadcast);
	}

	/** Shows the playback notification with the text, in the foreground. */
	void updateNotification(String text) {
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(NOTIFICATION_ID, notification, getServiceMode());
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * The track that is loaded resumes when paused and, without continuePlayback, starts again
	 * when playing; any other track is prepared.
	 */
	private void play(int index) {
		if (prepared && playlist.isCurrentIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			if (isPaused()) {
				requestFocus();
				player.start();
				onPrepared(player);
				return;
			}
			if (isPlaying()) {
				if (!continuePlayback) {
					seekTo(startPosition);
				}
				return;
			}
		}
		prepareTrack(index);
	}

	private void prepareTrack(int index) {
		cancelPendingPlay();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = currentItem.title;
		prepared = false;
		if (player == null) {
			player = newPlayer();
		} else {
			player.reset();
			onPlaybackReset();
		}
		try {
			if (currentItem.isAsset()) {
				String path = playlist.folder != null ? playlist.folder + "/" + currentItem.url : currentItem.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(currentItem.url);
			}
			onSourceChanged(currentItem.url);
			player.setAudioAttributes(getAudioAttributes());
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			failTrack();
			return;
		}
		broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		notifyNowPlayingText();
		setPlaybackState(PlaybackState.Preparing);
		updateNotification(nowPlayingText);
		notifyPlaybackChanged();
	}

	private Player newPlayer() {
		Player player = new Player();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				onTrackDuration(currentItem.url, isStreaming() ? -1 : mp.getDuration());
				if (startPosition > 0 && !isStreaming()) {
					mp.seekTo(startPosition);
				}
				requestFocus();
				mp.start();
				AudioService.this.onPrepared(mp);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onPlaybackCompleted();
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.COMPLETION);
				}
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					prepareTrack(playlist.getCurrentIndex());
				} else {
					stopPlayback();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				failTrack();
				return true;
			}
		});
		return player;
	}

	/** The current track cannot be played: stops and sends ERROR. */
	private void failTrack() {
		String title = currentItem.title;
		stopPlayback();
		sendError(getString(R.string.unable_to_play, title));
	}

	/**
	 * Sends the request's PLAYLIST_LOAD_INTENT and plays once the manager under
	 * PLAYLIST_MANAGER_PREFIX reports the list loaded; TITLE shows meanwhile.
	 */
	private void loadPlaylist(Intent intent, final String playlistId) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (loadIntent == null || prefix == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		cancelPendingPlay();
		pendingPlay = intent;
		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				Intent request = pendingPlay;
				cancelPendingPlay();
				Playlist loaded = loadedPlaylist;
				if ((prefix + "broadcast.PLAYLIST_LOADED").equals(result.getAction()) && loaded != null
						&& playlistId.equals(loaded.id)) {
					setPlaylist(loaded);
					playFromIntent(request);
				} else {
					stopPlayback();
					sendError(getString(R.string.error_no_playlist));
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		String title = intent.getStringExtra(EXTRA_TITLE);
		nowPlayingText = title != null ? title : "";
		notifyNowPlayingText();
		setPlaybackState(PlaybackState.Preparing);
		notifyPlaybackChanged();
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			stopPlayback();
			sendError(getString(R.string.error_no_playlist));
		}
	}

	private void cancelPendingPlay() {
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		pendingPlay = null;
	}

	private void notifyNowPlayingText() {
		Intent broadcast = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		broadcast.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendError(String message) {
		Intent broadcast = newBroadcast("ERROR");
		broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcast);
	}

	private static Intent newBroadcast(String name) {
		Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}
}
