/*
 * An Android screen that shows one fixed playlist of audio tracks, with player controls below it,
 * and drives playback through a bound AudioService. The playlist is either built straight from
 * track resource arrays, or loaded and expanded by the Audio623486_PlaylistManager service, which
 * answers with local broadcasts that PlaylistManagerReceiver turns into the playlist field. The
 * screen and the service each hold a Playlist, and isSameAs decides whether the service is playing
 * this list; most control and broadcast handling does nothing unless it is. onStart binds the
 * service and registers three local receivers, and onStop unbinds, unregisters, saves the list and
 * clears cached views, so the two calls must stay paired. Context menus on rows set ringtones
 * after two permission steps, share tracks, manage cached downloads and open a track info dialog
 * fed by background loaders.
 */
package com.mivorio.dev731714.app798638;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Serves as the click listener for every control button and as both callbacks of PlaylistAdapter.
 * The adapter calls onItemClick for a tapped row and onCreateItemContextMenu for a long press,
 * passing the row's track index.
 */
public class Audio623486 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Passed to AppLabel.get only when a share message has no track text, so shared text falls
     * back to a label chosen by this id.
     */
    int sourceId = -1;

    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares the one helper; it is used only to answer
     * isParentReachable with the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens come from a string array resource rather than code, so the navigation
        // parents change with resources alone.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio623486_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Obtained once in onCreate; all three receivers are registered on it in onStart and removed
     * from it in onStop, so broadcasts only arrive between those two calls.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled by audioConnection when the bind completes and nulled in onDestroy. While it is null,
     * play, pause, seeking and auto-play do nothing, and updatePlayerUi shows the idle display.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. When it is null, download and delete actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a running sync stops touching this screen's playlist and
     * list view.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi pendingBinding;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    private View trackInfoView;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The screen's own list. It is replaced on each PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast, and onServiceConnected swaps in the service's instance when isSameAs matches, so
     * both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * One toast is reused, so a quick series of shuffle or repeat messages replaces the shown text
     * instead of queuing several toasts.
     */
    private android.widget.Toast toast = null;
    /**
     * Both colours keep this starting value until applyToolbarColors sets them. That happens in
     * onCreate, and again when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These five flags gate the context menu entries and the matching handlers; a false flag hides
     * the entry and makes its handler break out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The last text handed to setTrackTitle, kept even when no view exists. Several paths compare
     * it with the no_track string to decide whether to overwrite it, and it is saved and restored
     * with the instance state.
     */
    private String statusText;

    /**
     * Set only in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared in onStop. Together with serviceBound it
     * stops onStart from binding twice and tells onStop that unbindService is needed.
     */
    private boolean serviceBinding = false;

    private int toolbarColor;

    /**
     * Flipped on every blink tick, so successive ticks alternate the time label between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    // Toggles the current time text on and off while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time label is looked up lazily by setCurrentTimeText, so a tick that fires
            // before that lookup has nothing to toggle.
            if (currentTimeView == null) return;

            // The label takes the current flag and the flag is flipped afterwards: from false, the
            // first tick hides the label, the next shows it, and so on.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Built on the thread that constructs the activity, the main thread. Loader callbacks post
     * dialog changes through it so removeDialog and showDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Read once from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Besides the javadoc's role, this value doubles as the permission request code (1, 2 or 3),
     * and write-settings results return under code 50 before it is used.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Computed by Playlist.isExpandable from the track types and files arrays. It decides between
     * loading and building the list, whether onStop saves it and onRestart reloads it, and it
     * survives re-creation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; when false, it removes it.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefresh runs before the menu exists, so onCreateOptionsMenu can replay the
     * progress once refreshMenuItem is found. It is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * The refresh action whose expanded action view shows progress; null until the menu is built
     * or when refresh is disabled.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once
     * by refreshList or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; asks to start track 0 once,
     * unless autoPlayTrack names a track.
     */
    private boolean autoPlayPending;

    /**
     * Contents and state of the track info dialog (id 2). showTrackInfoDialog fills them;
     * onSaveInstanceState and onCreate carry them across re-creation so onPrepareDialog can redraw
     * the same text and scroll.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; it is saved as
     * a Parcelable, and its presence on restore marks a fetch that was cut short.
     */
    AudioItem pendingItem;
    /**
     * The running info loader; the progress dialog's cancel listener and onDestroy cancel it.
     */
    AsyncLoader pendingTask;
    /**
     * The last text handed to a live-stream loader's onError; isNewHtml skips a new fetch for a
     * string equal to it. volatile makes a write from another thread visible to the reads here.
     */
    volatile String lastBadHtml;

    /**
     * Gives "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the label used in setRingtone's error toasts. Only the
     * ringtone, notification and alarm types have labels.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:                 return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:             return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:                    return getString(R.string.alarm_sound);
            default:
                // Any other type throws IllegalArgumentException; setRingtone is called only with
                // one of the three constants.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Runs the ringtone step for request code 1 (ringtone), 2 (notification) or 3 (alarm) on track
     * itemId. When storage write permission is missing it asks for it first. The code and track
     * stay in pendingRequestCode and pendingTrackIndex until the answer arrives in
     * onRequestPermissionsResult; -1 in both means nothing is waiting.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId) {
        //  Check permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        // With storage write permission already held, the else branch sets the sound at once;
        // otherwise the user is asked first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // true when the user refused earlier without choosing never to ask again, so an
            // explanation dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show some explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and Cancel share this listener: BUTTON_POSITIVE starts the
                                // system request, any other button drops the waiting request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask permission
                                        ActivityCompat.requestPermissions(Audio623486.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });


            } else {
                // Ask permission
                ActivityCompat.requestPermissions(Audio623486.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // Permission held: the step runs now. For example, request code 2 with track 5 calls
            // setRingtone(5, TYPE_NOTIFICATION).
            switch(requestCode)
            {
                case 1:
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2:
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3:
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Clearing both values here means a later onActivityResult finds nothing waiting and
            // does not run the step again.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs checks in a fixed order: storage mounted, playlist present, item found, not a live
     * stream, phone present for the ringtone type. The first failure shows a long toast and
     * returns. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the type; SetRingtoneReceiver takes its broadcasts.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted() == false) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // isValidIndex guards getItem from an out-of-range index; getItem may still return null,
        // which the next check handles.
        if (playlist.isValidIndex(itemId))
            item = playlist.getItem(itemId);
        if (item == null) {
            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no fixed file to copy, so every sound type is refused for them.
        if (item.type.isLiveStream()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds still go ahead on
        // devices without a phone.
        if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        // The item goes in as an intent extra, so AudioItem must be Parcelable or Serializable for
        // putExtra to accept it.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app798638.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev731714.app798638.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Polls the service once a second while it plays: it moves the seek bar and time label, then
     * reposts itself only while isPlaying stays true. updatePlayerUi starts it again when playback
     * resumes.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getCurrentPosition();
            // -1 means the service has no position; the label then reads 0:00 instead of a
            // formatted time.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0" + ':' + "00");
            }

            // Each run schedules the next through the seek bar's message queue, so at most one
            // chain runs as long as updatePlayerUi is the only other poster and is called while
            // not already polling.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Asks the manager service to read the saved JSON list; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit travels with the request; callers pass
     * 0 or 86400000, which is 24 × 60 × 60 × 1000 ms, one day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.action.LOAD", null, this, Audio623486_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", "Audio623486_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The manager first gets a list holding key (as id), modes and owner through its static setter.
     * The service then fills it from the four track arrays and saves it, because SAVE_AFTER_EXPANDING
     * is true. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        // The application context outlives this screen, so the manager is not tied to an activity
        // that may be destroyed while it expands.
        Intent intent = new Intent("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623486_PlaylistManager.class);

        // The id, modes and owner set here match those of the list built in onCreate, so both
        // paths produce lists that isSameAs can match.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio623486/playlist_15";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio623486_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623486_track_files);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623486_track_titles);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623486_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623486_track_types);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", "Audio623486_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner is switched on here and off by hideRefresh on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        showRefresh();
    }

    /**
     * Reads the index saved by saveListPosition from this activity's own preferences; 0 when
     * nothing was saved, so the list starts at the top.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp == null) return;

        int index = sp.getInt("listIndex", 0);

        if (this.layoutManager == null) return;

        this.layoutManager.scrollToPosition(index);
    }

    /**
     * Stores the first fully visible row, the player state name and the current track. These go to
     * the activity-private preferences, apart from the shuffle and repeat file used by getPrefs.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) return;

        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
        // example on an empty list; 0 keeps restoreListPosition in range.
        if (index == -1) index = 0;

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp == null) return;

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;

        editor.putInt("listIndex", index);

        // Player state and current track are written only when a playlist exists; without one,
        // only the scroll index is stored.
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the new list, restores the scroll
     * position, then consumes any auto-play request. This runs after every load and on the
     * non-expandable build in onCreate.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;

        // The adapter receives this activity three times, as context, click listener and
        // context-menu listener.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio623486);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(this.playlist);
        }

        restoreListPosition();

        // Auto-play needs both sides; if the service is not bound yet, the request stays set for
        // onServiceConnected to handle.
        if ((this.playlist == null) || (this.audioService == null)) return;

        // A named track wins over the generic request. A launch with AutoPlayTrack 3 plays index
        // 3; a fresh launch without it plays index 0. Either way it plays only when the service is
        // stopped, or paused on another list, so a track paused in this list is left paused.
        if (autoPlayTrack >= 0) {
            boolean retainingTrack = this.playlist.isSameAs(this.audioService.getPlaylist());

            if ((this.audioService.isStopped()) ||
                    ((this.audioService.isPaused()) && (retainingTrack == false))) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean retainingTrack = this.playlist.isSameAs(this.audioService.getPlaylist());

            if ((this.audioService.isStopped()) ||
                    ((this.audioService.isPaused()) && (retainingTrack == false))) {
                playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * A shared preferences file named by the given string, separate from getPreferences; it holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs(){
        return this.getSharedPreferences("com.mivorio.dev731714.app798638.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Playlist, service and OFF are used in that order only when
     * loadRepeatMode returns null, which happens only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sp = getPrefs();
        if (sp == null) return null;
        String s = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
        // constant name; the default argument only covers a missing key.
        Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(s);
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sp = getPrefs();
        if (sp == null) return null;
        String s = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(s);
        return mode;
    }

    /**
     * Brings the player panel in line with the service. The seek bar is looked up again each time
     * because onStop clears the field. Without a service, or while the service plays another list,
     * everything resets to the idle display.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;

        // recyclerView is set in onCreate, so the adapter refresh here assumes onCreate has run.
        if ((audioService == null) || (isPlayingThisPlaylist() == false)) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0" + ':' + "00");
            setTotalTimeText("0" + ':' + "00");

            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

            return;
        }

        this.seekBar.setEnabled(true);

        // Until the service is prepared no duration is known, so the bar stays at 0 but is already
        // enabled and gets its listener below.
        if (audioService.isPrepared()) {
            int duration = audioService.getDuration();
            this.seekBar.setMax(duration);

            // The title is fetched from the service only when there is no cached view (playTrackAt
            // clears it to force this), no text yet, or the no_track text; otherwise an error or
            // broadcast title stays.
            if ((titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                String s = audioService.getNowPlayingText();
                setTrackTitle(s);
            }

            // Example: position 75000 ms with duration 180000 ms sets max 180000, progress 75000,
            // and both labels via TimeFormatter.
            int prevPosition = audioService.getCurrentPosition();
            if (prevPosition != -1)
            {
                seekBar.setProgress(prevPosition);
                setCurrentTimeText(TimeFormatter.format(prevPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0" + ':' + "00");
            }
            if (duration != -1)
                setTotalTimeText(TimeFormatter.format(duration));
            else
                setTotalTimeText("0" + ':' + "00");

            // Starts the once-a-second poll; progressUpdater keeps it going while playback lasts.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call, so only one is active at a time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only user drags count. The service seeks only if it is playing this list, but
                // the label follows the drag either way.
                if((fromUser) && (audioService != null)) {
                    if(isPlayingThisPlaylist())
                        audioService.seekTo(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
        });

        // isPlaying is passed in, and updatePlayPauseButtons also checks isPlayingThisPlaylist, so
        // the pause button appears only for this list's playback.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return Settings.System.canWrite(this);
    }

    /**
     * getPhoneType is PHONE_TYPE_NONE on devices with no voice radio. A missing TelephonyManager
     * counts as having telephony, so the ringtone entry stays offered.
     */
    private boolean hasTelephony() {
        {
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr == null) return true;

            return (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Stores the step, then after the explanation opens the system screen where the user grants
     * WRITE_SETTINGS to this package. onActivityResult with code 50 rechecks and resumes through
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;

        // Show some explanation
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
                                // settings page for that one package.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri appPackageName = android.net.Uri.parse("package:com.mivorio.dev731714.app798638");
                                intent.setData(appPackageName);
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The pause button appears only while playing and the service holds this list; every other
     * case shows play. Each button is looked up the first time it is needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
            if (this.playButton == null) this.playButton = (android.widget.ImageButton) this.findViewById(R.id.play);
            if (this.playButton != null) this.playButton.setVisibility(View.GONE);
            if (this.pauseButton == null) this.pauseButton = (android.widget.ImageButton) this.findViewById(R.id.pause);
            if (this.pauseButton != null) this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            if (this.playButton == null) this.playButton = (android.widget.ImageButton) this.findViewById(R.id.play);
            if (this.playButton != null) this.playButton.setVisibility(View.VISIBLE);
            if (this.pauseButton == null) this.pauseButton = (android.widget.ImageButton) this.findViewById(R.id.pause);
            if (this.pauseButton != null) this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks position as current in the local list, then, when the adapter yields an item and the
     * service is bound, gives the service this list and starts playing from 0 with the index in
     * the intent. The local index changes even when the method returns early.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem item = null;
        // The item comes from the adapter, which shows the same list, so position must be a valid
        // adapter index.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }

        if ((item == null) || (this.audioService == null)) return;

        // The service gets this screen's list object, so later isSameAs checks against it hold.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setContinuePlayback(false);

        // startService keeps the service running on its own, independent of this screen's binding.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev731714.app798638.extra.TRACK_INDEX", position);
        startService(intent);

        // Nulling the cached title view makes the next updatePlayerUi treat the title as missing
        // and fetch the new track's text.
        titleView = null;
        // Binding here lets onServiceConnected refresh the display; when already bound the display
        // is refreshed at once.
        if (serviceBound == false) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the title survives into saved
     * state and the checks that compare against no_track.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (android.widget.TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * The time label is looked up once and kept; the blink runnable and stopBlink use the same
     * field.
     */
    private void setCurrentTimeText (String text)
    {
        if(this.currentTimeView == null) {
            currentTimeView = (android.widget.TextView) this.findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText (String text)
    {
        if(this.totalTimeView == null) {
            this.totalTimeView = (android.widget.TextView) this.findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The manager reads the list from its static setter, so it is set before the SAVE request
     * starts. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.action.SAVE", null, this, Audio623486_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", "Audio623486_playlist.json");

        Audio623486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The central test of whether this screen's controls and broadcasts apply: the service and
     * list exist, and the service's list isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null)
                && (this.playlist != null)
                && (this.playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Also forces the label visible, so a blink stopped halfway does not leave the time hidden.
     */
    private void stopBlink() {
        if (this.blinkController == null) return;
        if (this.currentTimeView == null) return;

        this.blinkController.stop();

        // Reached only when the time label exists; the earlier return leaves visibility untouched
        // when it does not.
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService == null) || (newPlaylist == null)) return;

        // With no service list, the new one is handed over as is, without copying index or player
        // state.
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // If the service already holds this screen's exact list, only the player state is
            // copied before the hand-over.
            if (servicePlaylist.isIdentical(this.playlist) == false) {
                // A service busy with another list is left alone: the new list is not handed over.
                if (servicePlaylist.isSameAs(newPlaylist) == false) return;

                // The service's own index is kept when its item is still the playing one.
                // Otherwise the playing item is looked up in the new list by item and then by URL.
                // Example: the item moved from index 4 to 6 on reload, so indexOf gives 6 and the
                // new list's current index becomes 6.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || (AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()) == false)) {
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) index = newPlaylist.indexOfUrl(item.url);
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's current index as loaded.
                if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // The state is copied so the new list reports the same paused or playing state as the
            // service.
            newPlaylist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.startPosition = 0;
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator and stores
     * REPEAT_MODE. A null or empty message means silent, as used by the options menu; button
     * presses pass a toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            android.content.SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Same message rule as showToast, which would also skip an empty message.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * ONE_TRACK and ALL_TRACKS draw in the primary colour, OFF and anything else in the secondary.
     * ONE_TRACK uses its own icon; the others share the repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        {
            android.widget.ImageView imageView = (android.widget.ImageView) this.findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                switch (repeatMode) {
                    case ONE_TRACK:
                        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                        imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                    case OFF:
                        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }
    }

    /**
     * The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled only when
     * there is no local list or the two orders differ, so a shared list is not shuffled again.
     * Choosing SEQUENTIAL only sets the mode fields. PLAYLIST_MODE is stored and an optional toast
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        // The service list is looked up separately because it may be a different object from
        // this.playlist.
        Playlist servicePlaylist = null;
        if (this.audioService != null) servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // No braces: the inner if is the whole body of the outer one, so the service list is
            // shuffled only when both conditions hold.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if ((this.playlist == null) ||
                        (servicePlaylist.hasSameOrder(this.playlist) == false))
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            android.content.SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * SEQUENTIAL and unknown modes draw the shuffle icon in the secondary colour. SHUFFLE only
     * recolours to primary, keeping whatever drawable the button has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        {
            android.widget.ImageButton imageButton = (android.widget.ImageButton) this.findViewById(R.id.indicator_shuffle);
            if (imageButton != null) {
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    imageButton.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by the which
     * argument. Back or a touch outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both listeners must handle clearing pending work, since either path can end the dialog.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A baseColor of -1 means none given: the primary colour is then derived from the toolbar
     * theme attribute, if present. The secondary colour starts equal to the primary and is
     * replaced by the theme's secondary text colour when the attribute resolves. Play, pause,
     * prev, next and the labels get the primary colour; shuffle and repeat get the secondary.
     */
    private void applyToolbarColors(int baseColor) {
        // When the theme attribute resolves to 0 as well, primaryColor keeps its previous value.
        if (baseColor == -1) {
            int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, baseTheme));
            }
        } else {
            this.primaryColor = baseColor;
        }
        // This copy stays when the theme gives nothing, so both colours match in that case.
        this.secondaryColor = this.primaryColor;
        int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, baseTheme), this.primaryColor);
        }

        // These tints are a base. updateShuffleIndicator and updateRepeatIndicator later tint an
        // active mode in the primary colour.
        android.widget.ImageView imageView = (android.widget.ImageView) this.findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (android.widget.ImageView) this.findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.TextView textView = (android.widget.TextView) this.findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = (android.widget.TextView) this.findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        imageView = (android.widget.ImageView) this.findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (android.widget.ImageView) this.findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (android.widget.ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (android.widget.ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = (android.widget.TextView) this.findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    /**
     * Null or empty messages are ignored. The toast is made once with empty text and reused.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) return;
        if (this.toast == null)
            this.toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * With the menu built, the action view expands now; otherwise progressWhenReady records the
     * wish and onCreateOptionsMenu replays it.
     */
    private void showRefresh() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.expandActionView(this.refreshMenuItem);

        // Goes true only when the item is missing, so it is cleared again once the spinner has
        // been shown.
        this.progressWhenReady = (this.refreshMenuItem == null);
    }

    /**
     * Collapses the spinner and drops any pending wish, so a menu built later shows no progress.
     */
    private void hideRefresh() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);

        this.progressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app798638.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded list replaces the field, has the stored
     * modes applied, and is synced into the service and shown. PLAYLIST_NOT_LOADED triggers an
     * expand, and ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old screen list; a service with no list counts as using this one.
                boolean audioServiceIsUsingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the field changes, so a fallback to
                // playlist.repeatMode uses the old list's mode, not the freshly loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded result is read from the manager's static current playlist, not from
                // the intent.
                Playlist playlist = Audio623486_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio623486.this.playlist = playlist;
                    Audio623486.this.playlist.repeatMode = repeatMode;
                    Audio623486.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio623486.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved right after loading, so the modes just applied are written to the JSON
                    // file.
                    savePlaylist();
                    // The service gets the new list only when it was using the old one; a service
                    // playing another screen's list keeps it.
                    if (audioServiceIsUsingThisList) {
                        audioService.setPlaylist(Audio623486.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // The display and the paused blink follow the same steps as
                    // onServiceConnected.
                    updatePlayerUi();
                    {
                        if (audioService != null) {
                            boolean playingThisPlaylist = isPlayingThisPlaylist();
                            if (playingThisPlaylist) {
                                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                    if (blinkController != null) blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one past its age limit, so the list is expanded from
                // resources; expandPlaylist also shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same replacement as for PLAYLIST_LOADED, but without saving, because the
                // expand request already asks the manager to save.
                boolean audioServiceIsUsingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio623486_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio623486.this.playlist = playlist;
                    Audio623486.this.playlist.repeatMode = repeatMode;
                    Audio623486.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio623486.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServiceIsUsingThisList) {
                        audioService.setPlaylist(Audio623486.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list came back, so the spinner never stays on after an
                // expand answer.
                hideRefresh();
            } else if ("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_text = intent.getStringExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS");
                if (status_text != null) {
                    // valueOf throws when the STATUS text is not a PlaylistStatus name; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_text);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player panel from playback broadcasts. Every broadcast is dropped unless the
     * service is playing this list, so playback started from another screen does not change these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) return;

            if ("com.mivorio.dev731714.app798638.broadcast.STATE_CHANGED".equals(action)) {
                String state_text = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app798638.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state_text))
                {
                    // Preparing shows the pause button and the new title, and zeroes the bar,
                    // before any position is known.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // true puts the pause button up while the track loads, as long as this
                        // list is the service's.
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // The blink marks the paused state; Preparing, Playing and Stopped all stop
                    // it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();
                    }
                    break;
                    // updatePlayerUi sets the duration and restarts the once-a-second poll for the
                    // track now playing.
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being zeroed.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is blanked on stop, while the no_track text is left as is.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so a row's playing, paused or stopped marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app798638.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move both bar and label; without a bar the broadcast is ignored.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app798638.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app798638.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A real title that arrives while the service is
                // stopped and the label shows something other than no_track is replaced by an
                // empty string, matching the Stopped handling.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app798638.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app798638.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; a broadcast without a message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs when the bind completes. It takes the service from the binder, refreshes the panel, and
     * either hands the service this list (when its own is empty) or adopts the service's instance
     * when they are the same list. Then it consumes any auto-play request and redraws the
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceReference; the null checks below cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before any list exchange, so it reflects the service's state as found at
            // connect time.
            updatePlayerUi();
            if (audioService != null) {
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) blinkController.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist service_list = audioService.getPlaylist();
                    // An empty service list is replaced by this screen's list, but nothing starts
                    // playing here.
                    if ((service_list == null) || (service_list.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                    } else {
                        // When the lists match, both sides now share the service's object, and the
                        // adapter is pointed at it so row marks follow the service's index.
                        if (playlist.isSameAs(service_list)) {
                            playlist = service_list;
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null)
                            {
                                playlistAdapter.setPlaylist(service_list);
                            }
                        }
                    }

                    // Auto-play runs here with the stopped-or-paused test that refreshList
                    // applies. Either way the request is cleared so it fires only once.
                    boolean mayAutoPlay = (audioService.isStopped()) ||
                            ((audioService.isPaused()) && (playlist.isSameAs(audioService.getPlaylist()) == false));
                    // Index from the launch intent first, then the generic first-track request;
                    // both are cleared here even if the service was busy.
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay) playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Drawn after the bind because getShuffleMode and getRepeatMode can fall back to the
            // service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file and calls mergeAndDelete with this screen's own
     * cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio623486_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing pendingBinding on disconnect drops any waiting bind request with it.
            cacheBound = false;
            pendingBinding = null;
        }
    };

    /**
     * True unless the text is null or equals lastBadHtml; onPrepareDialog calls it with an item
     * URL to decide whether to start a live-stream fetch.
     */
    private boolean isNewHtml(String html) {
        if (html == null) return false;
        if (html.equals(this.lastBadHtml)) return false;
        return true;
    }

    /**
     * Clears the pending fetch, then posts to the main thread: it closes the progress dialog,
     * fills the track info fields and opens dialog 2. Any StreamInfo other than null or the empty
     * instance adds the song title and a listener summary.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo si) {
        pendingTask = null;
        pendingItem = null;

        // Posting lets loader callbacks call this from any thread; the dialog work runs later on
        // the handler's thread.
        if (this.handler != null) this.handler.post(new Runnable() {
            @Override
            public void run() {
                {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as no information.
                    if ((si != null) && (si != StreamInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item "Station" with song "Tune" gives "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = ((si.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + si.getSongTitle() : item.title);
                        // A non-zero status selects the online text. The remaining lines fill the
                        // listener, peak, maximum and bitrate formats in that order, each followed
                        // by a line separator except the last.
                        trackInfoShoutcast = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, si.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, si.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, si.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a restored one reuses the saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }

                isNewHtml(item.url);
            }
        });
    }

    /**
     * Reconciles the cache service's per-URL records with the files on disk and the service's
     * playback state, in the background. owner must be set before execute. The result is a Boolean
     * saying whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio623486 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returned boxed; onPostExecute casts it back to Boolean.
            boolean changed = false;

            // Without a list or a cache service there is nothing to compare, so it returns false
            // at once.
            if ((owner.playlist == null) ||
                    (owner.audioCacheService == null)) {
                return changed;
            }

            // online gates keeping downloaded flags, freeOnline gates resuming queued downloads;
            // they come from two different ConnectivityChecker tests.
            boolean online = ConnectivityChecker.isCacheAvailable();
            boolean freeOnline = ConnectivityChecker.isConnected();

            if (owner.audioService != null) {
                boolean isCurrentPlaylist =
                        (owner.playlist.isSameAs(owner.audioService.getPlaylist()));
                // Outside the current playlist the empty item stands in, and isCurrentItem is only
                // read together with isCurrentPlaylist below.
                AudioItem currentItem = (isCurrentPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = owner.playlist.size();

                // Checked on every pass, so a cancel from onStop ends the loop between items.
                for (int index = 0; index < itemCount; ++index) {
                    if (isCancelled()) break;

                    AudioItem listItem = owner.playlist.getItem(index);
                    if (listItem == null) continue;

                    String url = listItem.url;
                    boolean isCurrentItem = (listItem.matches(currentItem));

                    if (owner.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(url);

                        if (cacheItem.cached) {
                            // A downloaded flag survives only while the cache is available and the
                            // file still exists. Otherwise the flag is cleared.
                            if ((online && owner.cachedFileExists(cacheItem.fileName)) == false) {
                                owner.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (online && owner.cachedFileExists(cacheItem.fileName)) {
                                owner.audioCacheService.setItemFlag(url, true);
                            } else {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads resume only while connected, and only for
                        // downloadable items that are not live streams.
                        if ((freeOnline) && (state == CacheItem.CacheState.QUEUED)) {
                            if ((listItem.isDownloadable()) && (listItem.type.isLiveStream() == false))
                                owner.audioCacheService.startDownload(listItem.url);
                        } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                            // A record left as PLAYING or STREAMING by an item that is no longer
                            // the service's current one is set to STOPPED.
                            if ((isCurrentPlaylist == false) || (isCurrentItem == false)) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item's record follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. Other states leave it unchanged.
                    if ((isCurrentPlaylist) && (isCurrentItem)) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a bound player only the downloaded flags are reconciled; queued
                // downloads and playback states are untouched.
                int itemCount = owner.playlist.size();
                for (int index = 0; index < itemCount; ++index) {
                    if (isCancelled()) break;

                    AudioItem listItem = owner.playlist.getItem(index);
                    if (listItem == null) continue;

                    String url = listItem.url;

                    if (owner.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(url);

                        if (cacheItem.cached) {
                            if ((online && owner.cachedFileExists(cacheItem.fileName)) == false) {
                                owner.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (online && owner.cachedFileExists(cacheItem.fileName)) {
                                owner.audioCacheService.setItemFlag(url, true);
                            } else {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so touching the adapter here is allowed.
            boolean changed = (Boolean) result;

            // No braces: all three tests nest, so the list is redrawn only for an uncancelled task
            // that changed something while the view exists.
            if (isCancelled() == false)
                if (changed)
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is not consulted;
     * canWriteSettings decides. When granted and a step is waiting, it moves on to the storage
     * permission step; otherwise the waiting step is dropped. Every result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int i, android.content.Intent intent) {
        switch (requestCode) {
            case 50: {
                boolean write_settings_enabled = canWriteSettings();
                if (write_settings_enabled) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, i, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones setRingtoneWithPermission used as request codes. An empty
        // grantResults, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including ones passed to super, so a stale step never lingers.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isDetailActivity() { return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() { return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false;
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    /**
     * A primaryColor of -1 leaves the controls' background unchanged. The text colour is always
     * passed on, and -1 there makes applyToolbarColors derive colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because every later registration in onStart uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio623486_activity_title);

        // The controls live in a ViewStub that is inflated in place. With NO_ID the inflated root
        // keeps whatever id its layout gives it; if inflation yields nothing, the stub is hidden.
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if(v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(ViewStub.NO_ID);
            View inflatedView = v.inflate();
            if (inflatedView == null) {
                v.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) this.playButton = (android.widget.ImageButton) this.findViewById(R.id.play);
        if(this.playButton != null) playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (android.widget.ImageButton) this.findViewById(R.id.pause);
        if(this.pauseButton != null) this.pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if(imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) this.findViewById(R.id.next);
        if(imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if(imageButton != null) imageButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it does not
        // re-measure itself on each notifyDataSetChanged.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Set below when a fetch was in progress at save time; it forces a fresh playlist load.
        boolean restoredInfoDialog = false;
        if (savedInstanceState != null) {
            // Every key here must match its key in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the progress dialog was up, so the info fetch will restart
            // when dialog 3 is prepared again.
            restoredInfoDialog = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        {
            Intent intent = getIntent();
            // Read on a fresh launch only, so a re-creation does not play the track again.
            if ((intent != null) && (savedInstanceState == null)) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        }
        // Example: a fresh launch from a notification gives false, so the list opens without
        // playing; a re-creation is always false.
        autoPlayPending = ((savedInstanceState == null) &&
                (fromNotification == false));
        {
            // When the manager is not loading or expanding, an expandable list is loaded from its
            // saved file, or expanded if none exists. A non-expandable list is built straight from
            // the four track resource arrays.
            if (Audio623486_PlaylistManager.isLoading(this) == false) {
                // Decided from the track types and files arrays; the two branches below then
                // either load a saved list or build one directly.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio623486_track_types, R.array.Audio623486_track_files);

                if (this.playlistExpandable) {
                    this.needRefreshAction = true;

                    // 0 when a track info dialog was open or being fetched, otherwise one day
                    // (86400000 ms), matching onRestart.
                    long maxAgeMillisecs = ((showingTrackInfo) || restoredInfoDialog) ? 0l : 86400000l;
                    loadPlaylist(maxAgeMillisecs);
                } else {
                    // The same id, modes and owner as expandPlaylist, so the built list and an
                    // expanded one can match by isSameAs.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.id = "Audio623486/playlist_15";
                    builder = builder.fromResources(this, R.array.Audio623486_track_files, R.array.Audio623486_track_titles, R.array.Audio623486_track_descriptions, R.array.Audio623486_track_types);
                    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    builder.shuffleMode = getShuffleMode();
                    builder.repeatMode = getRepeatMode();
                    builder.ownerClassName = this.getClass().getName();
                    Playlist list = builder.build();
                    this.playlist = list;
                    // refreshList shows the list at once; if the service is not bound yet,
                    // auto-play waits for onServiceConnected.
                    refreshList();
                }
            } else {
                // While the manager loads or expands, expandability is recomputed only on a fresh
                // launch; restored state already carries it.
                if ((savedInstanceState == null) && (this.playlistExpandable == false)) {
                    this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio623486_track_types, R.array.Audio623486_track_files);
                    if (this.playlistExpandable) this.needRefreshAction = true;
                }

                // A load still running needs no spinner; only an expand in progress shows one.
                if (Audio623486_PlaylistManager.isExpanding(this)) showRefresh();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
        {
            // getDefaultDisplay may return null, in which case displayRotation keeps -1.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                this.displayRotation = display.getRotation();
            }
        }

        // Theme-derived colours apply until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the progress dialog shown while info loads.
     * showDialog and removeDialog drive both, and any other id goes to super.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;
        switch(id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag that onPrepareDialog and the
                                // saved state rely on.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                {
                    android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(this.getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Only cancels when a task exists. removeDialog discards the dialog so
                            // the next showDialog(3) builds a new one and prepares a new fetch.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing, including one restored after re-creation. Dialog 2 is filled from
     * the trackInfo fields; dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // A dialog 2 restored after OK or cancel is left as it is, without being refilled.
                if (showingTrackInfo == false) return;
                if (trackInfoView == null) return;

                {
                    android.widget.TextView titleTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // Empty or missing titles show track_has_no_title.
                        String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                                this.getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }
                }
                {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    android.widget.TextView artistTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text only for non-empty text;
                    // otherwise all three are GONE. showTrackInfoDialog sets artist, album and
                    // year to empty strings, so those sections stay hidden.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    android.widget.TextView albumTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    android.widget.TextView yearTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    android.widget.TextView shoutcastTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    android.widget.TextView descriptionTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after layout; trackInfoScrollY is 0 for a
                            // new dialog and the saved value after re-creation.
                            final android.widget.ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Without an item there is nothing to fetch. The dialog is removed through a post
                // rather than from inside this callback.
                if (pendingItem == null) {
                    if (this.handler != null) this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                }

                // Live streams fetch stream info unless the URL equals the last failed text; in
                // that case the dialog opens with empty info at once.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.url)) {
                        final AudioItem item = pendingItem;
                        final AudioLoadCallbacks.ResultListener listener = new AudioLoadCallbacks.ResultListener() {

                            @Override
                            public void onResult(StreamInfo streamInfo) {
                                pendingTask = null;
                                pendingItem = null;
                                showTrackInfoDialog(item, streamInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Remembered so isNewHtml skips a new fetch for the same string.
                                lastBadHtml = html;

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        };

                        pendingItem = item;
                        AsyncLoader task = new AudioLoadCallbacks(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // Opening with empty info still closes the progress dialog, because
                        // showTrackInfoDialog removes dialog 3 first.
                        showTrackInfoDialog(pendingItem, StreamInfo.empty());
                    }
                } else {
                    // Non-live items take a different loader. Its callback clears the pending
                    // fetch and closes the progress dialog.
                    final AudioItem item = pendingItem;
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    };

                    pendingItem = item;

                    // Asset tracks are measured from an asset file descriptor; other tracks go to
                    // MetadataFetchTask with their URL.
                    if (pendingItem.isAsset()) {
                        AssetDurationTask task = new AssetDurationTask(listener);
                        pendingTask = task;
                        try {
                            String relativePath = pendingItem.url;
                            // A list still loading after a re-creation is null: its folder is
                            // the default one.
                            String parentPath = (this.playlist != null) ? this.playlist.folder : Playlist.DEFAULT_FOLDER;
                            // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String fullPath = (parentPath != null) && ("".equals(parentPath) == false) ?
                                    parentPath + "/" + relativePath :
                                    relativePath;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch clears the fetch and closes the progress
                            // dialog.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (java.io.IOException ex) {
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{pendingItem.url});
                    }
                }
        }
    }

    /**
     * Share is kept as an action with an icon when enabled, otherwise removed. The refresh item is
     * kept and remembered only when needRefreshAction is set, and any progress requested earlier
     * is replayed. The final call goes to MivorioActivity's three-argument variant with the
     * inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(2);
                if (shareAction != null) {
                    shareAction.setShowAsAction(2);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The spinner wish recorded by showRefresh is honoured once the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) showRefresh();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenuItem != null) {
                SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
                if (shuffleMenu != null) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Any mode other than SEQUENTIAL checks the "on" entry.
                    MenuItem shuffleModeItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (shuffleModeItem != null)
                        shuffleModeItem.setChecked(true);
                }//shuffle submenu
            }//shuffle menu

            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu repeatMenu = repeatMenuItem.getSubMenu();
                if (repeatMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Starts at repeat off, so an unlisted mode still checks an entry.
                    int repeatId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case OFF:
                            repeatId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            repeatId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            repeatId = R.id.repeat_mode_all;
                            break;
                    }
                    MenuItem repeatModeItem = repeatMenu.findItem(repeatId);
                    if (repeatModeItem != null)
                        repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries apply only with a playlist, else they fall to super. Shuffle entries apply
     * but report unhandled, so super sees them too. Refresh saves the scroll and re-expands, stop
     * asks the service to stop, and share sends a text built from what is playing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cleared by the branches that want super to see the item too.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // The repeat choice needs a playlist; without one the item falls through to super.
                if (this.playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choice is applied and also passed on, since handled is set false.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so restoreListPosition
                // can return to it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String message = "";
                {
                    // A prepared service gives "listening to" with its now-playing title, skipping
                    // empty or no_track titles, and adds the URL for remote items. Otherwise the
                    // local current item is described with buildTrackLabel.
                    if ((this.audioService != null) && (this.audioService.isPrepared())) {
                        String title = this.audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
                            message = getString(R.string.listening_to, title);
                        AudioItem item2 = this.audioService.getCurrentItem();
                        if ((item2 != null) && (item2.isRemote())) {
                            if (message.length() > 0) message += " ";
                            message += item2.url;
                        }
                    } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        // buildTrackLabel always wraps its text in listening_to, so this message
                        // is never empty and the fallback below does not run for it.
                        message = buildTrackLabel(this.playlist.getCurrentItem());
                    }
                    // Reached with an empty message only from the service branch; the app label
                    // then fills the sentence.
                    if (message.length() == 0) {
                        String sourceLabel = AppLabel.get(this, sourceId);
                        message = getString(R.string.listening_to, sourceLabel);
                    }
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            default:
                handled = false;
        }
        // super runs only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists are refreshed here. EXPANDED re-expands from resources, SAVED reloads
     * the file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // AdLoader.refresh is tied to the same condition, so non-expandable screens skip it.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio623486_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000l);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll and current track are stored even if the process
        // ends afterwards.
        saveListPosition();

        // A pause ends the retained-instance window opened by
        // onRetainCustomNonConfigurationInstance.
        this.retainingInstance = false;
    }

    /**
     * Menu items carry the track index as the item id and the action as the group id, as added in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is not a track index, so such items belong to super.
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1: //context menu -- ringtone
            {
                if (this.ringtoneEnabled == false) break;

                // On API 23 and later, WRITE_SETTINGS comes first; setRingtoneWithPermission then
                // handles storage permission.
                boolean write_settings_enabled = canWriteSettings();
                if (write_settings_enabled) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }

                break;
            }
            case 2: //context menu -- notification
            {
                if (this.notificationEnabled == false) break;

                boolean write_settings_enabled = canWriteSettings();
                if (write_settings_enabled) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }

                break;
            }
            case 3: //context menu -- alarm
            {
                if (this.alarmEnabled == false) break;

                boolean write_settings_enabled = canWriteSettings();
                if (write_settings_enabled) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }

                break;
            }
            case 6: //context menu -- track info
            {
                // The group 6 entry is added only for rows with an item, but the list may have
                // changed since, so the item is checked again.
                if (this.playlist == null) break;

                AudioItem item2 = this.playlist.getItem(position);
                if (item2 == null) break;

                // showDialog(3) runs onPrepareDialog, which reads pendingItem to start the fetch.
                this.pendingItem = item2;
                showDialog(3);
                break;
            }
            case 4: //context menu -- share
            {
                if (this.shareEnabled == false) break;

                Intent intent = null;
                int errorMsgId = -1;
                // Each failure picks a message id. The toast below is shown only when no share
                // intent was built.
                if (this.playlist == null) {
                    errorMsgId = R.string.error_no_playlist;
                } else {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 == null) {
                        errorMsgId = R.string.error_could_not_get_selected_item;
                    } else {
                        String message = buildTrackLabel(item2);
                        if (message.length() == 0) {
                            String sourceLabel = AppLabel.get(this, sourceId);
                            message = getString(R.string.listening_to, sourceLabel);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    android.widget.Toast.makeText(this, errorMsgId, android.widget.Toast.LENGTH_LONG).show();
                }

                break;
            }
            case 11: //context menu -- download and play
            {
                // Stays false unless a download was actually requested; the guards below silently
                // skip live streams and non-downloadable items.
                boolean didSomething = false;
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        if (item2.isDownloadable()) {
                            if (item2.type.isLiveStream() == false) {
                                Intent playIntent = null;

                                // Fresh request codes keep each PendingIntent distinct.
                                // PendingIntents with the same request code and equal intents
                                // would otherwise be reused rather than created anew.
                                int requestCode = IdGenerator.nextId();
                                Playlist list = this.playlist;

                                String trackName = item2.title;
                                playIntent = new Intent("com.mivorio.dev731714.app798638.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app798638.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYER_TYPE", 0);

                                if (list != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYLIST_ID", list.id);
                                }

                                // The play intent carries the list id, the manager's prefix, the
                                // title and a pending load intent, so the service can load this
                                // list itself when the download finishes.
                                playIntent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYLIST_MANAGER_PREFIX", Audio623486_PlaylistManager.getPrefix());

                                if ((trackName != null) && (trackName.isEmpty() == false))
                                    playIntent.putExtra("com.mivorio.dev731714.app798638.extra.TITLE", trackName);

                                {
                                    Intent loadIntent = Audio623486_PlaylistManager.createLoadIntent(this, "Audio623486_playlist.json");
                                    {
                                        playIntent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                                IdGenerator.nextId(), loadIntent, 0));
                                    }
                                }

                                // Flags 0: no special PendingIntent behaviour is requested.
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    // A bound cache service gets the play intent directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true carries it to
                                    // the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item2.url, false, true, pendingPlayIntent);
                                        didSomething = true;
                                    } else {
                                        Intent autoplayIntent = new Intent("com.mivorio.dev731714.app798638.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        autoplayIntent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", item2.url);
                                        autoplayIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", true);
                                        autoplayIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        startService(autoplayIntent);
                                        didSomething = true;
                                    }
                                } else {
                                    android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                // The two discarded calls run only after a download was requested.
                if (didSomething == false) break;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 12: //context menu -- download
            {
                // The same guards as download-and-play, but no play intent; AUTOPLAY false tells
                // the service only to store the file.
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        if (item2.isDownloadable()) {
                            if (item2.type.isLiveStream() == false) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.url);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev731714.app798638.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", item2.url);
                                    startIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 13: //context menu -- cancel download
            {
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if ((this.playlist != null) &&
                        (this.audioCacheService != null)) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                break;
            }
            case 16: //context menu -- pause
            {
                if (this.audioService == null) break;
                if (this.playlist == null) break;

                // Pause acts only on the row that is the current track of the list the service
                // holds.
                boolean isTrackPointer = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean isMenuItem = isTrackPointer && this.playlist.isCurrentIndex(position);

                if (isMenuItem == false) break;

                // startPosition 0 and no continued playback are set before the service is told to
                // pause.
                this.audioService.startPosition = 0;
                this.audioService.setContinuePlayback(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            case 17: //context menu -- stop
            {
                if (this.audioService == null) break;
                if (this.playlist == null) break;

                boolean isTrackPointer = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean isMenuItem = isTrackPointer && this.playlist.isCurrentIndex(position);

                if (isMenuItem == false) break;

                this.audioService.startPosition = 0;
                this.audioService.setContinuePlayback(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            case 18: //context menu -- rewind to start
            {
                if (this.audioService == null) break;
                if (this.playlist == null) break;

                boolean didSomething = true;

                // The current playing row seeks to 0 and, with a cache service, resets its stored
                // size. Other rows only reset the size, and only with a cache service. With
                // nothing to do, the list is not redrawn.
                boolean isTrackPointer = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean isMenuItem = isTrackPointer && this.playlist.isCurrentIndex(position);

                if (isMenuItem) {
                    this.audioService.startPosition = 0;
                    this.audioService.setContinuePlayback(false);

                    this.audioService.seekTo(0);
                    if (audioCacheService != null)
                        this.audioCacheService.setItemSize(this.playlist.getUrl(position), 0);
                } else if (audioCacheService != null) {
                    // getUrl(position) picks the row's URL, which is the key the cache service
                    // uses.
                    this.audioCacheService.setItemSize(this.playlist.getUrl(position), 0);
                } else {
                    didSomething = false;
                }
                if (didSomething == false) break;

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

                break;
            }
            case 14:
            case 15: //context menu -- play
            {
                // Groups 14 and 15 both play the row like a tap.
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 19: //context menu -- delete cached file
            {
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        Intent intent = null;
                        // A bound cache service deletes directly; otherwise a DELETE intent names
                        // the URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.url);
                        } else {
                            intent = new Intent("com.mivorio.dev731714.app798638.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }//context-menu switch
        // Handled groups return true even when a guard broke out early, so super never sees them.
        return true;
    }

    /**
     * Play hands the service this list and plays its current track. Pause and stop go to the
     * service. Prev and next move the service when it plays this list, otherwise only the local
     * pointer. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
     * with a toast each time.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The service gets this list even when playlist is null; in that case index 0
                    // is sent.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: current index 4 sends TRACK_INDEX 4; with no current track
                    // getCurrentIndex presumably gives -1 and that value is sent as is.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app798638.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                // When this list is not playing, prev and next only move the local pointer and
                // redraw the rows, and nothing starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    // MANUAL marks the move as user-driven for Playlist.next.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each press steps the repeat mode one place forward and stores it through
                // setRepeatMode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
            default: {
            }
            break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the instance is being kept across a configuration change; the flag lasts until
     * the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        // Each key must match its key in onCreate. The scroll is saved only while dialog 2 shows
        // and its view exists; otherwise no TrackInfoScrollY is written and onCreate reads 0.
        super.onSaveInstanceState(outState);

        // Saved only during a fetch; onCreate uses its presence to tell that a fetch was cut
        // short.
        if (this.pendingItem != null) outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view, so the restored dialog opens where the user left
        // it.
        if (showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Cancels any info loader and drops the service reference, then stops the blink before handing
     * on to super.
     */
    @Override
    public void onDestroy() {
        // Cancelling with true may interrupt the loader; the reference is dropped either way.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;
        // A blink left running while paused would keep ticking on this screen's views.
        this.blinkController.stop();

        super.onDestroy();
    }

    /**
     * Reads the player type, binds the service unless a bind exists or is in progress, registers
     * the three receivers, then draws the panel. The service may not be connected yet, so the
     * panel can show the idle state until onServiceConnected redraws it.
     */
    @Override
    public void onStart() {
        super.onStart();

        {
            this.playerMode = PodcastPreferences.getPlayerType(this);
        }

        // Both flags are checked so a bind still connecting is not requested twice.
        if ((this.serviceBound == false) &&
                (this.serviceBinding == false)) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel in the bind intent.
            Intent intent = new Intent("com.mivorio.dev731714.app798638.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop restores, so each
        // is registered once per start.
        if (audioServiceReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev731714.app798638.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }


        if (setRingtoneReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app798638.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.Audio623486.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws whatever the current service reference allows; onServiceConnected redraws once the
        // bind completes.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless a save is running, cancels the cache sync, unbinds,
     * unregisters all three receivers, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written out when the screen stops, unless the manager is saving.
        if (this.playlistExpandable)
            if (Audio623486_PlaylistManager.isSaving(this) == false)
                savePlaylist();

        // Cancelled with interrupt, so the sync stops touching this screen while it is hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting, or whose service disconnected, is registered too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one next time.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }


        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these forces fresh lookups, and updatePlayerUi also refetches the title on the
        // next start.
        this.titleView = null;
        this.seekBar = null;

        // A spinner left on would otherwise show stale progress when the screen returns.
        hideRefresh();
    }

    /**
     * A tap plays the row; negative indexes are ignored.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the action as group id and the track index as item id, which
     * onContextItemSelected decodes. Track info appears only for rows with an item; ringtone
     * appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(android.view.ContextMenu menu, int trackIndex) {
        int index = trackIndex;

        // Invalid indexes get no entries at all, so no handler ever sees them.
        if (this.playlist == null) return;
        if (this.playlist.isValidIndex(index) == false) return;

        AudioItem item = this.playlist.getItem(index);
        // The header shows the track title when the item exists, else a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check setRingtone makes.
        if ((this.ringtoneEnabled) && (hasTelephony()))
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (this.notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (this.alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (this.shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the URL for remote
     * items, and wraps the result in listening_to. The result is never null.
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";
        // Items without a title fall to the else branch and are described by their URL alone.
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String trackTitle = item.title;
            String albumTitle = item.album;
            String artistTitle = item.artist;
            // The third part in parentheses is item.year, kept in a variable named shoutcastTitle.
            String shoutcastTitle = item.year;
            boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
            boolean hasArtist = (artistTitle != null) && (artistTitle.length() > 0);
            boolean hasShoutcast = (shoutcastTitle != null) && (shoutcastTitle.length() > 0);

            // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
            // with none of the three parts, just "Song".
            if (hasAlbum || hasArtist || hasShoutcast) {
                message = trackTitle + " (";
                if (hasAlbum) {
                    message += albumTitle;
                    if (hasArtist) {
                        message += ", " + artistTitle;
                        if (hasShoutcast)
                            message += ", " + shoutcastTitle;
                    } else if (hasShoutcast) {
                        message += ", " + shoutcastTitle;
                    }
                } else if (hasArtist) {
                    message += artistTitle;
                    if (hasShoutcast)
                        message += ", " + shoutcastTitle;
                } else if (hasShoutcast) {
                    message += shoutcastTitle;
                }
                message += ")";
            } else {
                message = trackTitle;
            }
            if (item.isRemote())
            {
                if (message.length() > 0) message += " ";
                message += item.url;
            }
        } else {
            // Without a title, a non-empty URL is used; a null item or empty URL leaves the
            // message empty.
            String url = item != null ? item.url : null;
            if ((url != null) && (url.length() > 0))
                message = item.url;
        }
        // Always wrapped, so even an empty message returns the listening_to sentence.
        message = getString(R.string.listening_to, message);
        return message;
    }

}
