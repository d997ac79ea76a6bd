/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Load reads a file with Playlist.PlaylistLoader and checks its age. Expand rebuilds the
 * shared current playlist from four string-array resources with Playlist.PlaylistBuilder. Save
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers can read progress from any context; cancel
 * requests arrive through onStartCommand on the main thread and set volatile state that the worker
 * checks.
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

public class Audio623483_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * mark it cancelled from the main thread.
	 */
	private        volatile Playlist.PlaylistLoader   playlistLoader;
	private        volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel request; the load and expand paths check it before reporting success.
	 */
	private		   volatile boolean                   cancelled;
	private LocalBroadcastManager localBroadcaster;
			/**
			 * Mirrors the last status written to preferences; error and not-loaded broadcasts send
			 * its name.
			 */
			private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single intent and service instance; a successful load or expand
	 * replaces it, and expand and save read it.
	 */
	private static Playlist                            currentPlaylist;
	
    public Audio623483_PlaylistManager() 
    {
        super("Audio623483_PlaylistManager");
    }
	
	/**
	 * Returns null when the file is missing, unreadable, too old, cancelled or failed. When
	 * cancelled the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// The new loader is stored in the field before loading starts, so a cancel arriving
		// mid-load can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// Captured before the load, so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns the check off. With the one-day default
					// and a timestamp two hours old, age is 7200000 and the playlist is FRESH. A
					// timestamp in the future gives a negative age, which is treated as STALE.
					if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends its own loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass and would otherwise be swallowed there.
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
			// while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try 
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps a successful save from falling through to the error
					// status below.
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
	}


	/**
	 * Receivers tell failures apart by the status extra; filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(action_error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_status, status.name());
		
		if (filename != null)
			intent.putExtra(extra_filename, filename);
		
		if (playlistId != null)
			intent.putExtra(extra_playlist_id, playlistId);
		
		localBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The field serves this instance, and the preference serves the static getStatus readers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(pref_status, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(managerName, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (prefs != null)
		{
			editor = prefs.edit();
		
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(action_playlist_saved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_filename, filename);
		localBroadcaster.sendBroadcast(intent);			
	}
	
	/**
	 * The static queries read preferences rather than the field, so callers need only a context,
	 * not the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
		
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until some status has been recorded; stored values come only from
	 * saveStatus, which writes enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(managerName, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(pref_status))
			status = PlaylistStatus.valueOf(prefs.getString(pref_status, PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	public static String getActionPrefix()
	{
		return actionPrefix;
	}
	
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, so a file loaded this way is
	 * accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio623483_PlaylistManager.action_load, null, context, Audio623483_PlaylistManager.class);
		intent.putExtra(Audio623483_PlaylistManager.extra_filename, filename);
		intent.putExtra(Audio623483_PlaylistManager.extra_max_age_millisecs, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Also used as the SharedPreferences file name by saveStatus and getStatus.
	 */
	private final static String managerName                    = "com.mivorio.dev731714.app798638.Audio623483.PlaylistManager";
	private final static String actionPrefix                   = managerName + ".";
	public final static String  action_load                    = actionPrefix + "action.LOAD";
	public final static String  action_save                    = actionPrefix + "action.SAVE";
	public final static String  action_expand                  = actionPrefix + "action.EXPAND";
	public final static String  action_cancel                  = actionPrefix + "action.CANCEL";
	public final static String  action_playlist_loaded         = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public final static String  action_playlist_not_loaded     = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String  action_playlist_expanded       = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public final static String  action_playlist_saved          = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public final static String  action_error                   = actionPrefix + "broadcast.ERROR";	
	/**
	 * Extras use their own prefix, distinct from the action prefix.
	 */
	private final static String extraPrefix                    = "com.mivorio.dev731714.app798638.PlaylistManager.extra.";
	private final static String extra_status                   = extraPrefix + "STATUS";
	public final static String  extra_filename                 = extraPrefix + "FILENAME";
	public final static String  extra_max_age_millisecs        = extraPrefix + "MAX_AGE_MILLISECS";
	public final static String  extra_filesResId               = extraPrefix + "FILES_RES_ID";
	public final static String  extra_titlesResId              = extraPrefix + "TITLES_RES_ID";
	public final static String  extra_descriptionsResId        = extraPrefix + "DESCRIPTIONS_RES_ID";
	public final static String  extra_trackTypesResId          = extraPrefix + "TRACK_TYPES_RES_ID";
	public final static String  extra_save_after_expanding     = extraPrefix + "SAVE_AFTER_EXPANDING";
	public final static String  extra_playlist_id              = extraPrefix + "PLAYLIST_ID";
	private final static String pref_status                    = "STATUS";
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this instance, and it is set before any intent is handled.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks an unfinished load as cancelled when the service is destroyed, but not while
		// status is SAVING, since the field then holds the saving loader.
		if (status != PlaylistStatus.SAVING && playlistLoader != null){
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (action_load.equals(action))
			{
				// Set before the filename is checked; a missing filename then overwrites it with
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(extra_filename);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(extra_max_age_millisecs, 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Success requires that neither the service flag, the loader, nor an expander
					// left over from an earlier expand reports cancellation.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(action_playlist_loaded);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared current playlist changes only when a load succeeds
								// and is not cancelled.
								Audio623483_PlaylistManager.setCurrentPlaylist(playlist);
								resultIntent.putExtra(extra_filename, filename);
								resultIntent.putExtra(extra_playlist_id, playlist.id);
								localBroadcaster.sendBroadcast(resultIntent);
							}

							return;
						}
						else
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(action_playlist_not_loaded);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							resultIntent.putExtra(extra_status, status.name());
							resultIntent.putExtra(extra_filename, filename);
							localBroadcaster.sendBroadcast(resultIntent);
						}
					}
					else
					{
						// A cancelled load is reported as an error broadcast with
						// CANCELLED_LOADING as its status.
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);
				}
			}
			else if (action_expand.equals(action))
			{ 
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Expand works on whatever the last successful load or expand stored.
				Playlist playlistToExpand = Audio623483_PlaylistManager.getCurrentPlaylist();

				if (playlistToExpand != null)
				{
					String originalPlaylistId = playlistToExpand.id;
					// Missing resource ids default to 0.
					int filesResId               = intent.getIntExtra(extra_filesResId, 0);
					int titlesResId              = intent.getIntExtra(extra_titlesResId, 0);
					int descriptionsResId        = intent.getIntExtra(extra_descriptionsResId, 0);
					int trackTypesResId          = intent.getIntExtra(extra_trackTypesResId, 0);
					String filename              = intent.getStringExtra(extra_filename);
					// With the save flag set and no filename extra, shouldSave is true, and
					// savePlaylist then rejects the null filename and reports ERROR_SAVING.
					boolean shouldSave           = (!"".equals(filename) && intent.getBooleanExtra(extra_save_after_expanding, false));

					// Checked before any resources are read, so a cancel that arrived earlier
					// stops the expand at once.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);	
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The builder is seeded with the existing id and title, and the
							// metadata below is copied over; tracks come only from the four
							// resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

							if (playlistExpander != null)
							{			
								String[] files         = resources.getStringArray(filesResId);
								String[] titles        = resources.getStringArray(titlesResId);
								String[] descriptions  = resources.getStringArray(descriptionsResId);
								String[] trackTypes    = resources.getStringArray(trackTypesResId);	

								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.link = playlistToExpand.link;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();	
							}
						}
					}

					// The builder's own flag, set by onStartCommand or onDestroy while building,
					// is checked after build returns.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, originalPlaylistId);
						return;
					}
					
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the newly built playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(action_playlist_expanded);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio623483_PlaylistManager.setCurrentPlaylist(playlist);
							resultIntent.putExtra(extra_playlist_id, playlist.id);
							localBroadcaster.sendBroadcast(resultIntent);
						}
						
						// Saving runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before any PLAYLIST_SAVED.
						if (shouldSave)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, originalPlaylistId);	
					}
				}
				else
				{
					// There is no current playlist to expand, so no playlist id is available for
					// the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, null);	
				}
				
				return;
			}
			else if (action_save.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Audio623483_PlaylistManager.getCurrentPlaylist();
				String filename   = intent.getStringExtra(extra_filename);
				savePlaylist(playlist, filename);
			}
			else if (action_cancel.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// Handled here because onHandleIntent processes intents in order, so a cancel would
			// otherwise wait behind the very job it targets.
			if (action_cancel.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Asks the service to stop; onDestroy then cancels any loader or expander still
				// running.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
