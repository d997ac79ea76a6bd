/*
 * An IntentService that loads, expands, saves and cancels a Playlist on its worker thread and
 * reports each outcome through local broadcasts. Every stage writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so static helpers such as getStatus can report
 * progress from any component. A successful load or expand stores its result in the static
 * currentPlaylist, which later expand and save requests use as input. An expand therefore needs a
 * prior load or setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the loader and expander fields shared with the worker.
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

public class Audio317390_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app798638.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A value of 0 or less disables the staleness check; when the extra is absent, onHandleIntent
	 * applies a one-day default.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it persists across service instances; it is the input to ACTION_EXPAND and
	 * ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset on this instance, so every later load or expand this instance handles reports
	 * itself as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio317390_PlaylistManager() {
		super("Audio317390_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check, so the stored playlist is accepted however old
	 * it is.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio317390_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN if setStatus has never stored a value; Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
    		String value = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(value);
    	}
    	return status;
	}

	/**
	 * Carries the current status so receivers can tell which stage failed; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio317390_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Keeps the field and the stored preference in step; commit writes the value before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putPref(STATUS, status);
	}
	
	private void putPref(String key, PlaylistStatus status) {
    	SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit (86400000 ms), while newLoadIntent sends 0
				// to turn the check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename becomes an error without any load attempt.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation outranks any loaded result; a still-cancelled expander left
					// over from an earlier expand also counts as a cancel here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
					    	Intent result = new Intent();
					    	result.setAction(BROADCAST_PLAYLIST_LOADED);
					    	result.addCategory(Intent.CATEGORY_DEFAULT);

					    	setCurrentPlaylist(playlist);
					    	result.putExtra(EXTRA_FILENAME, filename);
					    	result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcastManager.sendBroadcast(result);
						}
					}
					else {
				    	// Reached for NOT_FOUND, STALE or ERROR_LOADING, and the status extra
				    	// tells receivers which one.
				    	Intent result = new Intent();
				    	result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	result.addCategory(Intent.CATEGORY_DEFAULT);
				    	result.putExtra(EXTRA_STATUS, status.name());
				    	result.putExtra(EXTRA_FILENAME, filename);
				    	broadcastManager.sendBroadcast(result);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Playlist templatePlaylist = currentPlaylist;
		        if (templatePlaylist != null) {
		        	playlistId = templatePlaylist.id;
					// All four ids must name string-array resources, since getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist later rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(intent.getStringExtra(EXTRA_FILENAME)) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else {
						if (templatePlaylist != null) {
				        	Resources res = getResources();
				        	if (res != null) {
				        		// The builder keeps the template's id and metadata, and only the
				        		// tracks come from the resource arrays; storing it in the field
				        		// lets a cancel reach it while addTracks and build run.
				        		expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
				        		if (expander != null) {
				        			String[] files = res.getStringArray(filesResId);
				        			String[] titles = res.getStringArray(titlesResId);
				        			String[] descriptions = res.getStringArray(descriptionsResId);
				        			String[] trackTypes = res.getStringArray(trackTypesResId);
				        			
				        			expander.title = templatePlaylist.title;
				        			expander.author = templatePlaylist.author;
				        			expander.description = templatePlaylist.description;
				        			expander.imageUrl = templatePlaylist.imageUrl;
				        			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				        		}
				        	}
						}
					}

					// A cancel that arrives during building is detected only here, after build
					// returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
				        	// AudioService receives the expanded playlist before listeners get the
				        	// broadcast and before currentPlaylist is replaced.
				        	AudioService.onPlaylistExpanded(playlist);
				        	if (playlist != null) {
						    	Intent result = new Intent();
						    	result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    	result.addCategory(Intent.CATEGORY_DEFAULT);

						    	setCurrentPlaylist(playlist);
						    	result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    	broadcastManager.sendBroadcast(result);
				        	}
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING, then to SAVED or ERROR_SAVING, with its own broadcast.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
		        }
		        else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
		        }
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; with none loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only for a fresh, successful, uncancelled load; otherwise it returns null
	 * with status ERROR_LOADING, STALE or NOT_FOUND, or leaves LOADING in place for a cancel so
	 * the caller can set the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed()) {
					long loaderAgeMillisecs = now - loader.timestamp;
					// Example: with a max age of 86400000, a timestamp 90000000 ms old is STALE,
					// and so is a timestamp in the future (negative age).
					if (maxAgeMillisecs > 0 && (loaderAgeMillisecs < 0 || loaderAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel now targets this save; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        	    	broadcastPlaylistSaved(filename);
                	return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
       	// Reached for a null playlist, a null or empty filename, or a failed write.
       	setStatus(PlaylistStatus.ERROR_SAVING);
       	broadcastError(filename, null);
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still running instead of waiting its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// The loader is flagged by setting its state directly; the ACTION_CANCEL intent
				// that super queues does nothing in onHandleIntent.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// Don't interrupt a save in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Only work still pending or running is cancelled, so a builder that has finished is left
		// untouched.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it still says LOADING or EXPANDING if the process stops
	 * before a final status is written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
