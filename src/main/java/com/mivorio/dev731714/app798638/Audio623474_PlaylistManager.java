/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Progress is kept in two places: the in-memory status field and
 * a SharedPreferences entry, which the static readStatus helpers read from any context. The static
 * currentPlaylist links the steps. A load or setCurrentPlaylist supplies it, EXPAND replaces it
 * with a longer list built from string-array resources, and SAVE writes whichever list it holds.
 * Cancellation runs on the main thread in onStartCommand. It raises flags on the service, loader
 * and expander, and the worker checks them after each step finishes.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * worker thread.
 */
public class Audio623474_PlaylistManager extends IntentService {

	/**
	 * Besides naming the actions, this prefix starts every broadcast action and is returned by
	 * getActionPrefix, so receivers can match all of this service's broadcasts by it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app798638.Audio623474.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app798638.PlaylistManager.";

	/**
	 * Name of the preferences file; the status is stored in it under the STATUS key as the enum
	 * constant's name.
	 */
	private static final String STATUS_PREFS = "com.mivorio.dev731714.app798638.Audio623474.PlaylistManager";

	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_LOAD_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String EXTRAS_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRAS_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread assigns these in loadPlaylist, savePlaylist and expand,
	 * while onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by an ACTION_CANCEL intent in onStartCommand; the worker checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * it, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty;
	 * later EXPAND or SAVE intents still find it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an IntentService.
	 */
	public Audio623474_PlaylistManager() {
		super("Audio623474_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist regardless of its age.
	 * 
	 * @param filename
	 *            The file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio623474_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns the age check off, because loadPlaylist only applies it when
		// maxAgeMillis is positive; without this extra, onHandleIntent would use a one-day limit.
		intent.putExtra(EXTRA_MAX_LOAD_AGE, 0L);
		return intent;
	}

	/**
	 * Loads a Playlist from a file in the app's private files dir.
	 * 
	 * @param filename
	 *            The file to load data from.
	 * @param maxAgeMillis
	 *            The maximum age of the playlist. If the file exists but is older than this, null is returned. No
	 *            limits if less than one.
	 * @return A Playlist, or null if the filesystem does not contain a previously saved playlist, or if the saved
	 *         playlist was too old to load (in which case the status will have been set to PlaylistStatus.STALE).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// The current time is taken before loading, so the age is measured from the moment
				// the load starts.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if (!loader.isCancelled() && !loader.isFailed()) {

					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age exceeds the limit, so the status becomes STALE and null is returned; a
					// negative age (timestamp in the future) is also treated as stale.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch precedes the IOException one because FileNotFoundException is a
				// subclass, so a missing file reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * For use by other classes to read status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS)) {
			// The stored string is an enum name written by saveStatus, and valueOf turns it back
			// into the constant.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 * 
	 * @param filename
	 *            where to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below, which is reached only when saving
					// throws or the guard fails.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the status and saves it to persistent storage.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so a broadcast that follows carries the new status.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Broadcasts an intent indicating that a playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING,
		// so receivers can tell why it failed.
		intent.putExtra(EXTRAS_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRAS_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read the persisted status, not the field, so callers need no reference to a
		// running service instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this class uses this manager; the framework calls onCreate before any
		// onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a busy loader unless it is saving; always cancel a busy expander.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader is cancelled by setting its state directly.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so observers see it even when
				// the request fails right away.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_LOAD_AGE, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);

					// Report cancellation if the service, the loader or the expander was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Successfully loaded.
					if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced only after a successful load.
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRAS_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// Cancellation is caught earlier, so this was not cancelled.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING as set by
						// loadPlaylist, which lets receivers tell these cases apart.
						i.putExtra(EXTRAS_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand().
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = currentPlaylist;

				if (p != null) {
					String pId = p.id;

					// A missing extra gives resource id 0, which is passed unchanged to
					// getStringArray in expand.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Dummy result if already cancelled. Otherwise generating
					// list.
					Playlist result;
					// A cancel received before this intent is handled skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						result = null;
						return;
					} else {
						result = expand(p, filesId, titlesId, descriptionsId, trackTypesId);
					}

					// Covers a cancel that arrived while expand was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pId);
					} else {
						if (result != null) {
							// Successfully expanded.

							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded result.
							AudioService.onPlaylistExpanded(result);

							if (result != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded list replaces the shared one, so a later SAVE
								// writes the expanded tracks.
								currentPlaylist = result;
								i.putExtra(EXTRAS_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(i);
							}

							// Save the expanded list if necessary.
							if (saveAfterExpanding) {
								// savePlaylist moves the status from EXPANDED to SAVING, then to
								// SAVED or ERROR_SAVING.
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pId);
						}
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private Playlist expand(Playlist basePlaylist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
		Playlist result = null;
		Resources res = getResources();

		if (res != null) {
			// The builder gets the base playlist's id and title. The lines below copy its author,
			// image, description and link. Tracks are added only from the four resource arrays.
			expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

			if (expander != null) {
				String[] files = res.getStringArray(filesId);
				String[] titles = res.getStringArray(titlesId);
				String[] descriptions = res.getStringArray(descriptionsId);
				String[] trackTypes = res.getStringArray(trackTypesId);

				expander.author = basePlaylist.author;
				expander.imageUrl = basePlaylist.imageUrl;
				expander.description = basePlaylist.description;
				expander.link = basePlaylist.link;

				result = expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}

		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent runs intents one
			// at a time. A cancel queued behind a running load would otherwise wait until the load
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service also leads to onDestroy, which cancels any loader or
				// expander still busy.
				stopSelf();
			}
		}

		// The superclass queues every intent, including ACTION_CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
