/*
 * Loads, expands and saves playlists on the IntentService worker thread, records each stage as a
 * PlaylistStatus in a private SharedPreferences file, and reports results as local broadcasts.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through
 * Playlist.PlaylistLoader. EXPAND builds a fuller playlist from four string-array resources on top
 * of the static current playlist. SAVE writes the current playlist. CANCEL is acted on earlier, in
 * onStartCommand on the main thread, which marks the in-flight loader or builder through the
 * volatile fields and stops the service.
 */
package com.mivorio.dev731714.app798638;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves playlists in background
 */
public class Audio623480_PlaylistManager extends IntentService {
	/**
	 * Returned by getPrefix; the action and broadcast names below are written out in full and
	 * begin with this same text.
	 */
	private static final String prefix = "com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.";
	/**
	 * Last status set by this instance, read by onDestroy and copied into error and not-loaded
	 * broadcasts; static callers read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so any later LOAD or EXPAND handled by this same instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance; EXPAND and SAVE read it, and the loaded and
	 * expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio623480_PlaylistManager() {
		super("Audio623480_PlaylistManager");
	}

	/**
	 * Creates an intent that, when started as a service, loads a playlist (without expanding it).
	 * 
	 * @param fileName Name of file from which playlist should be loaded
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 turns off the staleness check, overriding the one-day default that
		// onHandleIntent applies when the extra is absent.
		Intent i = new Intent("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.action.LOAD", null, context, Audio623480_PlaylistManager.class);
		i.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Loads a playlist from a file.
	 * 
	 * @param fileName Name of file from which to load playlist.
	 * @param maxAgeMillis Only return data that is newer than this number of milliseconds. Set to zero 
	 * to disable this check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns null when the file is missing, unreadable, stale or cancelled, with the reason
		// left in status.
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment loading starts: timestamp 1000, now 5000 and
				// maxAge 3000 give age 4000, which is STALE; a timestamp later than now gives a
				// negative age and is also stale.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failed load leaves result null and skips conversion.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before any broadcast goes out.
						AudioService.onPlaylistLoaded(result);
					}
					
				}
	
				return result;
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Sets the current status of the playlist manager. Stores the
	 * status in shared preferences so it can be retrieved again in future.
	 * 
	 * @param s New status
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}

	/**
	 * commit writes synchronously, so the static status queries see the new value as soon as
	 * setStatus returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key,  status.name());
				editor.commit();
			}
		}

	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStoredStatus(android.content.ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String resultName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(resultName);			
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status, so they work from any component without a bound or
	 * running service.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(android.content.ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the prefix of the action names and broadcast intents
	 * of this service
	 */
	public static String getPrefix() {
		return prefix;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses broadcastManager, so they depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while saving, so a save in progress is left alone when
		// the service is destroyed.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent == null) {
			return;
		}
		action = intent.getAction();
		
		if ("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAge = intent.getLongExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;
			
			// A missing or empty file name is an ERROR_LOADING error broadcast with no load
			// attempted.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because a CANCEL can arrive on the main thread mid-load;
				// the instance flag, the loader state, or a builder left cancelled by an earlier
				// EXPAND each suppress the result.
				if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					// cancel the loading so don't broadcast results
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Null here means stale, not found or failed; the not-loaded broadcast carries the
			// status so receivers can tell which.
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if ("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist expandedPlaylist = null;
			// This local shadows the static field for the rest of the branch.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				// A missing extra yields resource id 0, which getStringArray cannot resolve, so
				// all four ids must be supplied.
				int filesResourceId = intent.getIntExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILES_RES_ID", 0); 
				int titlesResourceId = intent.getIntExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TITLES_RES_ID", 0); 
				int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
				int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME");
				boolean save = false;
	
				// A null file name passes this test, so save can be true and savePlaylist then
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,  currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						String[] audioFiles;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;

						// The builder starts from the current playlist's id and title, copies its
						// author, description, image and link, then receives the four arrays in
						// this order.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							audioFiles = resources.getStringArray(filesResourceId);
							titles = resources.getStringArray(titlesResourceId);
							descriptions = resources.getStringArray(descriptionsResourceId);
							trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.link = currentPlaylist.link;
							expandedPlaylist = 
								expander
									.addTracks(audioFiles, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// Cancellation is checked after building, so a cancel that lands during the build
				// discards even a finished playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					// Order is status, AudioService, broadcast (which makes it current), then the
					// optional save, whose status replaces EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither file name nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is current; a null playlist or file name becomes
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
		
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stop this instance right away if it's started
				this.stopSelf();
			}

		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save a playlist to disk
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Invalid input still gets an error broadcast so listeners are not left waiting.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader with one wrapping the playlist means CANCEL and onDestroy now see the
		// saving loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

	}
	

	/**
	 * Carries the current status name; file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Announcing a load also makes it the current playlist, so a following EXPAND or SAVE
			// works on it.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers distinguish stale, not found and failed loads.
		intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev731714.app798638.Audio623480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one before receivers are told, so they
			// can fetch it by getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

}
