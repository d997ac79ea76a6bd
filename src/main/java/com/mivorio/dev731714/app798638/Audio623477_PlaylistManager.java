/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step records a status both in a volatile field and in a
 * private SharedPreferences file, so the static query helpers can read progress from other
 * components without a reference to the service. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come
 * before them. CANCEL is handled in onStartCommand on the main thread, where it sets flags that
 * the worker checks between steps.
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

public class Audio623477_PlaylistManager extends IntentService
{
	/**
	 * Name of the SharedPreferences file that holds the persisted status; getPrefix appends a dot
	 * to it.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev731714.app798638.Audio623477.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String IN_ACTION_PREFIX = "com.mivorio.dev731714.app798638.Audio623477.PlaylistManager.action.";
	private static final String IN_ACTION_LOAD= IN_ACTION_PREFIX + "LOAD";
	private static final String IN_ACTION_EXPAND = IN_ACTION_PREFIX + "EXPAND";
	private static final String IN_ACTION_SAVE = IN_ACTION_PREFIX + "SAVE";
	private static final String IN_ACTION_CANCEL = IN_ACTION_PREFIX + "CANCEL";
	
	private static final String OUT_ACTION_PREFIX = "com.mivorio.dev731714.app798638.Audio623477.PlaylistManager.broadcast.";
	private static final String OUT_ACTION_PLAYLIST_LOADED = OUT_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String OUT_ACTION_PLAYLIST_EXPANDED = OUT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String OUT_ACTION_PLAYLIST_SAVED = OUT_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String OUT_ACTION_PLAYLIST_NOT_LOADED = OUT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String OUT_ACTION_ERROR = OUT_ACTION_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app798638.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * When this extra is absent, LOAD falls back to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms;
	 * createLoadIntent puts 0, which turns off the age check.
	 */
	private static final String IN_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static String getPrefix()
	{
		return PREFS_FILE + ".";
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so getCurrentPlaylist and setCurrentPlaylist work from any component, whether or not
	 * a service instance exists.
	 */
	private static Playlist currentPlaylist;
    /**
     * Loader and builder for the current job are kept in fields so that onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder expander;
    
	public Audio623477_PlaylistManager()
	{
		super("Audio623477_PlaylistManager");
	}
    
    /**
     * A max age of 0 skips the staleness check, so any file that reads without failure is treated
     * as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(IN_ACTION_LOAD, null, context, Audio623477_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(IN_EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they answer even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when the key has never been written. Enum.valueOf throws
     * IllegalArgumentException if the stored string matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains(PREFS_STATUS))
    		{
    			String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusString);
    		}
    	}
		return status;
    }
    
    /**
     * Returns the playlist only when it loads, is not cancelled and is young enough; in every
     * other case it returns null and leaves the reason in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
        	try
        	{
            	// The time is taken before reading, so the time spent loading does not count
            	// toward the file's age.
            	long now = System.currentTimeMillis();
            	playlistLoader.load(this, filename);
            	if (playlistLoader.isFailed())
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
            	{
	            	long age = now - playlistLoader.timestamp;
	            	// Example: with a limit of 86,400,000 and a timestamp two hours old, age is
	            	// 7,200,000, so the playlist is FRESH. A timestamp later than now gives a
	            	// negative age and STALE unless the limit is 0 or less.
	            	if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
	            	{
	            		playlist = playlistLoader.toPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		// AudioService hears of the playlist before notifyPlaylist stores it in
	            		// currentPlaylist.
	            		AudioService.onPlaylistLoaded(playlist);
	            	}
	            	else
	            	{
	            		setStatus(PlaylistStatus.STALE);
	            	}
            	}
			}
        	catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
        	catch (IOException e)
			{
        		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips straight to the error path. Success
     * broadcasts PLAYLIST_SAVED and returns early so the error lines below never run.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
			setStatus(PlaylistStatus.SAVING);
    		// Replaces the shared loader field, so a CANCEL sent during the save reaches this
    		// loader.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
            	try
            	{
                	playlistLoader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		broadcastPlaylistSaved(filename);
            		return;
				}
            	catch (IOException e)
				{
            		e.printStackTrace();
				}
            }
    	}
    	
    	// Reached on invalid arguments or an IOException; the error broadcast carries the filename
    	// but no playlist id.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader's state is left alone; otherwise a pending or running
		// loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (IN_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is missing; see
				// IN_EXTRA_MAX_AGE_MILLISECS.
				long maxAgeMillisecs = intent.getLongExtra(IN_EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel flag wins, including the one on an expander left over from an
					// earlier EXPAND; a playlist that did load is then dropped and currentPlaylist
					// is not changed.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (expander != null && expander.isCancelled())
							)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result covers stale, not found and failed loads; the NOT_LOADED broadcast
				// carries the status name so receivers can tell them apart.
				if (playlist != null)
				{
					notifyPlaylist(playlist, filename);
				}
				else
				{
					Intent notify = new Intent();
					notify.setAction(OUT_ACTION_PLAYLIST_NOT_LOADED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra(EXTRA_STATUS, status.name());
					notify.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notify);
				}
			}
			else if (IN_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// EXPAND works only on a playlist already stored by LOAD, an earlier EXPAND or
				// setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces saving off. A null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(saveAsFilename))?
						false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
				// The shared flag is checked only once, before building; a cancel that arrives
				// later is seen through expander.isCancelled below.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The builder takes the id and title, and the following lines copy the
						// other metadata, so the expanded playlist keeps the original's identity.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] filenames = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							
							expanded = expander
								.addTracks(filenames, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				
				// A cancel during building takes precedence over a playlist that was built anyway.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null)
					{
						Intent notify = new Intent();
						notify.setAction(OUT_ACTION_PLAYLIST_EXPANDED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so a later SAVE writes
						// the expanded list.
						currentPlaylist = expanded;
						notify.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(notify);
					}
					
					// The save runs on the same worker thread and overwrites EXPANDED with SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expanded, saveAsFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
			}
			else if (IN_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist is rejected inside savePlaylist with ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (IN_ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the current job; it is still passed to super and later reaches the empty
	 * branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (IN_ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * currentPlaylist is set before the broadcast, so a receiver that calls getCurrentPlaylist
	 * sees the new playlist.
	 */
	private void notifyPlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent notify = new Intent();
			notify.setAction(OUT_ACTION_PLAYLIST_LOADED);
			notify.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			notify.putExtra(EXTRA_FILENAME, filename);
			notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(notify);
		}
	}
	
	/**
	 * Always includes the current status name; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent notify = new Intent();
		notify.setAction(OUT_ACTION_ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			notify.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notify);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent notify = new Intent();
		notify.setAction(OUT_ACTION_PLAYLIST_SAVED);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notify);
	}
	
	/**
	 * Writes both copies of the status: the field for this instance and the preferences for the
	 * static readers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREFS_STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status can be read from the preferences
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
