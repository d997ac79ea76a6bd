/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each step
 * through a status persisted to SharedPreferences and through local broadcasts. Work intents are
 * queued and handled one at a time in onHandleIntent. Cancel intents are acted on at once in
 * onStartCommand, on the main thread, by setting a flag and cancelling the active loader or
 * builder. A successful load or expand stores the playlist in a static field that later expand and
 * save intents work on, so a load, or a call to setCurrentPlaylist, must come first.
 */
package com.mivorio.dev731714.app798638;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio623486_PlaylistManager extends IntentService {
	// Actions this service handles
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.action.EXPAND";

	/**
	 * Extra keys shared by incoming request intents and outgoing broadcasts; FILENAME, STATUS and
	 * PLAYLIST_ID appear in both.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app798638.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this app's process
	 * get them.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Name of the preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app798638.Audio623486.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * 1440 minutes is 24 hours. This applies only to load intents that carry no max-age extra,
	 * because createLoadIntent always sets 0.
	 */
	private static final long DEFAULT_MAX_AGE_MINUTES = 1440;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand. Nothing shown clears it, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	
	/**
	 * Returns the preferences name with a trailing dot.
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	public Audio623486_PlaylistManager() {
		super("Audio623486_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the given playlist
	 * file. If the service is already performing a task this action will be
	 * queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio623486_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned here, before any intent is handled, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt background threads so service doesn't keep running
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isPending() ||
						loader.isRunning() ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status.
		if (builder != null &&
				(builder.isRunning() ||
					builder.isPending() ) ) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1440 minutes converts to 86,400,000 ms.
				long defaultMaxAgeMillis = TimeUnit.MINUTES.toMillis(DEFAULT_MAX_AGE_MINUTES);

				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
				// A null or empty name ends the request with ERROR_LOADING and an error broadcast
				// that carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylistFile(filename, maxAgeMillis);
					// A cancel that arrives during the load takes precedence, so CANCELLED_LOADING
					// is reported even when a playlist was returned.
					if (cancelled || (loader!=null&&loader.isCancelled()) || (builder!=null&&builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							// broadcast PLAYLIST_LOADED
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only by a successful, fresh load.
							currentPlaylist = pl;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							// broadcast error loading
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the status loadPlaylistFile persisted, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = null;

				// Check it's loaded
				if (currentPlaylist == null) {
					// Expanding needs a playlist that is already loaded. The error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is captured before building so the later error broadcasts can still
					// name the playlist.
					String currentPlaylistId = currentPlaylist.id;

					// The four ids default to 0 when absent. Resources.getStringArray throws
					// NotFoundException for id 0, so all four must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename passes this check but
					// then fails in savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before building returns early, so no tracks are built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						// Build playlist from existing static title/filename/desc values
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the current id, title and metadata, so the
							// expanded playlist replaces the old one under the same id. It gets
							// the tracks from four parallel resource arrays.
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descResId);
								String[] types = res.getStringArray(typesResId);
								builder.description = currentPlaylist.description;
								builder.author = currentPlaylist.author;
								builder.imageUrl = currentPlaylist.imageUrl;
								builder.link = currentPlaylist.link;
								pl = builder.
								addTracks(files, titles, descs, types).
								build();
							}
						}
					}
					// A cancel is checked before the result, so a cancelled build is never
					// published even if build returned a playlist.
					if (builder != null && builder.isCancelled()) {
						// Cancelled building playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else 
					if (pl != null) {
						// Notify expanded
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which replaces currentPlaylist just
						// below.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null) {
							// broadcast PLAYLIST_EXPANDED
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// See if we have to save expanded playlist
						if (saveAfterExpanding) {
							// savePlaylist then sets SAVING and then SAVED or ERROR_SAVING, so the
							// persisted status ends as a save status rather than EXPANDED.
							savePlaylist(pl, filename);
						}
					} else {
						// Notify expanding error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached when getResources returned null or the builder produced no
						// playlist.
						broadcastError(null, currentPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the static playlist. If nothing is loaded, pl is null and the result
				// is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the running task without waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( builder != null ) {
					builder.cancel();
				}
				// Stopping triggers onDestroy, which cancels the builder again and cancels the
				// loader unless a save is running.
				stopSelf();
			}
		}
		// The super call queues every intent, cancel intents included. onHandleIntent ignores
		// those.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylistFile(String filename, long maxAgeInMillis) {
		// The field is replaced per load so that onStartCommand and onDestroy cancel this load
		// rather than an older loader.
		loader = null;
		Playlist pl = null;
		// This local variable shadows the field. It stays null when the load is cancelled,
		// so setStatus is skipped and the caller's stored status is left as is.
		PlaylistStatus status = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			status = PlaylistStatus.ERROR_LOADING;
		} else {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the local status null, so the persisted status stays
				// LOADING.
				if (loader.isFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
				if (loader.isCancelled() || loader.isFailed() ) {
					// Load cancelled or error
				} else {
					// Example: maxAge is 86,400,000 ms and the file was stamped 25 hours earlier.
					// The age is 90,000,000 ms, which is over the limit, so the status is STALE
					// and null is returned. A negative age, meaning a timestamp in the future, is
					// also stale. A maxAge of 0 skips the check.
					long ageInMillis = now - loader.timestamp;
					if (maxAgeInMillis > 0 &&
							( (ageInMillis < 0) || (ageInMillis > maxAgeInMillis) ) ) {
						// Loaded, but not fresh enough
						status = PlaylistStatus.STALE;
					} else {
						// Parse loaded data
						pl = loader.toPlaylist(this);
						status = PlaylistStatus.FRESH;
						// AudioService is notified on this worker thread before the caller
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(pl);
					}
	
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException subclass, so it must be caught first to
				// get NOT_FOUND.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return pl;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		SharedPreferences settings = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(
						STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Sets the playlist that later expand and save intents operate on.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. A missing input or an IOException ends
	 * in ERROR_SAVING plus an error broadcast naming the file.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean savedOk = false;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				// The saving loader replaces the loader field, and onDestroy skips it while the
				// status is SAVING.
				loader = new Playlist.PlaylistLoader(pl);
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					savedOk = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field and the persisted copy are updated together. broadcastError reads the field, so
	 * each error path sets the status first.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences settings = null;
		SharedPreferences.Editor editor = null;
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(name, value.name() );
				// commit writes synchronously, so getStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		// broadcast PLAYLIST_SAVED
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		// broadcast ERROR
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status the caller just set, such as ERROR_LOADING or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
