/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through LocalBroadcastManager broadcasts. Every status change goes through setStatus,
 * which keeps it in a volatile field and also commits it to private SharedPreferences, so the
 * static getStatus, isBusyLoading, isExpanding and isSaving queries can read it from any context.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE
 * jobs read, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand, which sets the cancelled flag and marks the active loader and expander as
 * cancelled while a job may still be running.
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

public class Audio623467_PlaylistManager extends IntentService {
	/**
	 * Every ACTION_ and BROADCAST_ string starts with the prefix returned by getActionPrefix. The
	 * EXTRA_ keys use a different prefix and carry the filename, status name, playlist id and
	 * resource ids.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app798638.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These hold the job in progress and are volatile because onStartCommand and onDestroy touch
	 * them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * This is the in-memory copy of the last status set. The static queries read the copy stored
	 * in SharedPreferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, never reset, so once a CANCEL arrives, any LOAD or EXPAND job that
	 * this instance still runs reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance. LOAD writes it, EXPAND reads and replaces it,
	 * SAVE reads it, and setCurrentPlaylist and getCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio623467_PlaylistManager() {
		super("Audio623467_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylistFile. An intent without this
	 * extra gets 24 × 60 × 60 × 1000 = 86,400,000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio623467_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancel
	 * leaves the status unchanged for the caller to report.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader replaces the field so that a CANCEL or onDestroy during this load reaches
		// it.
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The time is taken before loading, so the file's age is measured against the
				// moment the load started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load returns null without a broadcast here, and onHandleIntent then
				// reports it as not loaded.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed()) {
					long elapsedMillis;
					// Worked example: with maxAgeMillis 86,400,000 and loader.timestamp 90,000,000
					// ms before the start time, elapsed exceeds the limit and the status is STALE.
					// A timestamp after the start time gives a negative elapsed value and is also
					// STALE. A maxAgeMillis of 0 or less skips the test.
					if (maxAgeMillis > 0 && ((elapsedMillis = currentTimeMillis - loader.timestamp) < 0 || elapsedMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before the caller sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file gets NOT_FOUND, so receivers can tell it apart from other I/O
			// failures, which get ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Defaults to UNKNOWN when no STATUS key has been written. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not of the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an ERROR broadcast.
	 * Otherwise the status becomes SAVING and the playlist is wrapped in a new loader and written.
	 * Success sets SAVED and sends PLAYLIST_SAVED, while an IOException sets ERROR_SAVING and
	 * sends ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		// Storing the save loader in the field makes it the one that CANCEL and onDestroy see,
		// though onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Broadcasts sent right after a call read the status field for EXTRA_STATUS, so the field and
	 * the stored copy must change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before the job continues or a
	 * broadcast goes out.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The ERROR broadcast carries the current status name, which lets receivers tell cancelled,
	 * loading, expanding and saving failures apart. The filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the stored status, so they work from any ContextWrapper without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, which the framework sets up in onCreate before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop unfinished loader work unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during an EXPANDING job that
		// would save afterwards.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread, before super queues the intent, so it can
		// reach a job that is running now. The intent still reaches onHandleIntent later, where it
		// does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy cancels any loader or expander that is still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isBusyLoading returns true for
				// the whole job.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
					// Any cancel signal ends the job as CANCELLED_LOADING with an ERROR broadcast,
					// even when a playlist was loaded. The signal can be the service flag, the
					// loader state or the expander state.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so a receiver
								// that calls getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// EXTRA_STATUS carries the status that loadPlaylistFile set, such as
							// NOT_FOUND, STALE or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND rebuilds the playlist in currentPlaylist. If there is none, the job ends
				// as ERROR_EXPANDING with an ERROR broadcast that carries no id.
				Playlist originalPlaylist = currentPlaylist;
				Playlist playlist = null;
				if (originalPlaylist != null) {
					// The four resource ids default to 0, and getStringArray rejects 0 with
					// Resources.NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than "". A null filename passes
					// this test, but savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the original id and title and copies the
							// description, image URL, author and link, so only the track list
							// comes from the resource arrays.
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = originalPlaylist.description;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.author = originalPlaylist.author;
								expander.link = originalPlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during building gives CANCELLED_EXPANDING even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist before currentPlaylist
							// is replaced by it.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs on the same worker thread after the PLAYLIST_EXPANDED
							// broadcast, and the status moves through SAVING to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							// A null result from the builder, or a null Resources, ends as
							// ERROR_EXPANDING.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylist.id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds at this moment. If it holds nothing,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
