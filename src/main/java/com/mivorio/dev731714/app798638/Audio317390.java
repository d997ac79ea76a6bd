/*
 * Runs a track-list screen: it builds a playlist from resource arrays, directly or through the
 * playlist manager service whose results return as local broadcasts, and drives a bound
 * AudioService with play, pause, stop, previous and next intents. onStart binds the service and
 * registers three local receivers; serviceConnection reconciles the screen's list with the
 * service's and may start a launch-intent track; AudioServiceReceiver keeps seek bar, times, title
 * and buttons in step; onStop saves, unbinds and unregisters. Shuffle and repeat modes persist in
 * SharedPreferences. Row context menus set sounds after permission checks, share, manage cached
 * downloads or open a track-info dialog.
 */
package com.mivorio.dev731714.app798638;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen itself is the click listener for the transport buttons and the item-click and
 * context-menu listener that refreshPlaylistAdapter hands to PlaylistAdapter, so row taps and
 * long-presses come back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio317390 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;

    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so they hear
     * only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so one helper is shared by every instance of this screen; it is consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Inflated anew each time onCreateDialog builds the track-info dialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position, both tolerating null before the first
     * build.
     */
    private View trackInfoView;

    /**
     * Managed dialog ids: the first shows the gathered track details, the second is the progress
     * dialog whose preparation starts the lookup that later replaces it with the first.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Action of the play intent that download-and-play wraps in a PendingIntent for the cache
     * service to fire once the file is stored.
     */
    private static final String INTENT_ACTION_PLAY = "com.mivorio.dev731714.app798638.audio.action.PLAY";

    private static final String INTENT_ACTION_SAVE_PLAYLIST = "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.action.SAVE";

    private static final String INTENT_ACTION_START = "com.mivorio.dev731714.app798638.audio.action.START";

    /**
     * Both keys live in the file returned by getPrefs; each holds the name() of an enum constant
     * so it can be read back with valueOf.
     */
    private static final String EDIT_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Actions AudioService sends by local broadcast; onStart puts all five in one filter for
     * AudioServiceReceiver, which reads the EXTRA_ values below.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.mivorio.dev731714.app798638.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev731714.app798638.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev731714.app798638.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev731714.app798638.broadcast.ERROR";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.mivorio.dev731714.app798638.broadcast.TRACK_CHANGED";

    private static final String EXTRA_STATE = "com.mivorio.dev731714.app798638.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev731714.app798638.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev731714.app798638.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev731714.app798638.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev731714.app798638.extra.PLAYER_TYPE";

    /**
     * Used only when no AudioCacheService instance is connected: the download or delete request
     * then goes through startService with the item url in EXTRA_FROM_URI.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.mivorio.dev731714.app798638.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.mivorio.dev731714.app798638.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev731714.app798638.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev731714.app798638.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev731714.app798638.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE = "com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS";

    /**
     * Extras and replies of SetRingtoneService: setRingtoneFromPermission fills the first three,
     * and SetRingtoneReceiver is registered for the two replies.
     */
    private static final String SET_RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev731714.app798638.SetRingtoneService.AUDIO_ITEM";
    private static final String SET_RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev731714.app798638.SetRingtoneService.AUDIO_FOLDER";
    private static final String SET_RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev731714.app798638.SetRingtoneService.ERROR";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the age limit handed to the playlist manager
     * on a normal launch and on restart.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Last non-default toolbar swatch, also painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * -1 marks a value not resolved yet; onCreate replaces it with AppLabel.getLabelResId, and the
     * share handlers pass it to AppLabel.get for the fallback text.
     */
    int themeAccent = -1;
    /**
     * Vertical scroll of the track-info text: captured on save, restored in onCreate, reset to 0
     * whenever fresh details arrive, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Each key below pairs with the field after it; the six fields are what the track-info dialog
     * displays and are written to and read from the instance state so the dialog can reappear
     * unchanged after re-creation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    String trackInfoTitle;
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    String trackInfoAlbum;
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    String trackInfoArtist;
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    String trackInfoYear;
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    String trackInfoShoutcast;
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    String trackInfoDescription;

    private static final String EXTRA_TRACK_INFO_LOADING = "GettingTrackInfo";
    /**
     * Item whose details are being fetched while the progress dialog is up; non-null means a
     * lookup is in flight, so it is parcelled on save and, when restored, makes onCreate treat a
     * task as running. Cleared when the lookup ends or is cancelled.
     */
    AudioItem gettingTrackInfo;

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * True from the moment details are put in the dialog until OK or cancel closes it;
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The running lookup, kept so onDestroy and the progress dialog's cancel can stop it;
     * completion handlers set it back to null.
     */
    AsyncLoader trackInfoTask;

    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Url of the last live stream whose lookup returned null; isDifferentFromLastHtml compares
     * against it to skip asking again. volatile makes a write on one thread visible to reads on
     * another; the value is saved across re-creation.
     */
    volatile String lastBadHtml;

    /**
     * Keys for the menu-progress, refresh, expandability and title values saved in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager; it
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private boolean autoPlayPending;

    // Request Permission codes (>= 1)
    private static final int REQ_PERM_SET_RINGTONE = 1;
    private static final int REQ_PERM_SET_NOTIFICATION = 2;
    private static final int REQ_PERM_SET_ALARM = 3;

    /**
     * Request code of the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request.
     */
    private static final int SYSTEM_SETTINGS_REQUEST_CODE = 50;

    /**
     * The ringtone action and row waiting on a permission answer, -1 when none. Both are set
     * before any prompt because the answer arrives later in onActivityResult or
     * onRequestPermissionsResult; Cancel, back and each final answer clear them again.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Parent class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is non-null only while the menu holds the refresh action; progressWhenReady
     * remembers a request to show refresh progress made before that item existed; refreshNeeded
     * decides whether onCreateOptionsMenu keeps the item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    /**
     * The list shown by this screen. It is null while the manager is still loading, may be swapped
     * for the service's own instance in onServiceConnected, and is replaced by the manager's list
     * on LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Taken from the binder on connection and set to null in onDestroy; it is not cleared on
     * disconnection, so each use checks for null and most also ask isPlayingCurrentPlaylist.
     */
    private AudioService audioService;

    private PlayerType playerType = PlayerType.STREAM;

    private LoadArtworkTask artworkLoader;

    /**
     * loadRepeatModePref falls back to OFF when nothing is stored, so it returns null only if
     * getPrefs gives no preferences object; only then are the local list, the service and finally
     * OFF consulted, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Pushes the mode to the service and the local list, retints the indicator and persists the
     * name with a synchronous commit, so a getRepeatMode right after returns it. A toast appears
     * only for non-empty text: the options menu passes null and changes silently, while the
     * indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the local list, shuffling it when turning shuffle on, then applies it to
     * the service's list. Turning shuffle off only changes the mode and leaves the current order
     * as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistCopy = null;
        if (audioService != null) {
            playlistCopy = audioService.getPlaylist();
        }
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder says the service's list already matches the local one just
                // shuffled, it is not shuffled again so the two keep one order; otherwise it gets
                // its own shuffle.
                boolean shuffleNeeded = true;
                if (playlist != null) {
                    if (playlistCopy.hasSameOrder(playlist)) {
                        shuffleNeeded = false;
                    }
                }
                if (shuffleNeeded) {
                    playlistCopy.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(EDIT_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Mirror of getRepeatMode: the stored preference wins and defaults to SEQUENTIAL, so the
     * fallbacks matter only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * PLAYER_STATE and CURRENT_TRACK are written by saveListState next to LIST_INDEX in this
     * activity's own preferences, not in the shared file from getPrefs.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * File name the playlist manager loads from, saves to and expands into; PLAYLIST_ID tags the
     * lists this screen builds.
     */
    private static final String PLAYLIST_FILENAME = "Audio317390_playlist.json";
    private static final String PLAYLIST_ID = "Audio317390/playlist_0";

    /**
     * On cache connection the first name is selected as the cache file and the second is merged in
     * and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_TASKS_FILENAME = "Audio317390_cache.dat";

    private static final String LIST_INDEX = "listIndex";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app798638.extra.PLAYLIST_ID";

    /**
     * Text last put in the title view by setTrackTitle. It is saved with the instance state, and
     * several handlers compare it with the no_track string to decide whether to overwrite or blank
     * the title.
     */
    private String statusText;

    /**
     * Cached views; onStop drops seekBar, and updateSeekBarAndState looks it up again each time it
     * runs.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Extras put on the download-and-play intent so the service can name the track and reload this
     * playlist when it fires.
     */
    private static final String EXTRA_TITLE = "com.mivorio.dev731714.app798638.extra.TITLE";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev731714.app798638.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.mivorio.dev731714.app798638.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The five replies of the playlist manager that PlaylistManagerReceiver listens for.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.broadcast.ERROR";

    /**
     * Builds the share text for one item. A title with details becomes title (artist, album,
     * year), leaving out empty parts; for example title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and with only an album "B" it gives "Song (B)". An item without a
     * title falls back to its url. The text is always wrapped in the listening_to format, even
     * when it is empty or the item is null.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Only remote items add a space and their url after the title; local ones show the
                // title alone.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain, once write-settings access is known. It stores the
     * request first because the answer may come back later through onRequestPermissionsResult,
     * which reads pendingRequestTrack; without a needed explanation the permission is requested
     * directly with reqCode. With the permission already granted it sets the sound at once and
     * clears the pending pair.
     */
    private void requestStoragePermissionAndSet(final int reqCode, int trackIndex) {
        pendingRequestType = reqCode;
        pendingRequestTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; show an explanation first if needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform says an explanation is due, a confirm dialog asks first: OK
                // requests the permission with the stored request code, while Cancel, any other
                // button or backing out drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio317390.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    reqCode);
            return;
        }
        // Permission already granted
        switch (reqCode) {
            // Maps the request code to its RingtoneManager type; an unknown code does nothing.
            case REQ_PERM_SET_RINGTONE:
                setRingtoneFromPermission(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQ_PERM_SET_NOTIFICATION:
                setRingtoneFromPermission(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQ_PERM_SET_ALARM:
                setRingtoneFromPermission(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list from PLAYLIST_FILENAME with the
     * given age limit. Nothing returns here: the outcome arrives as a LOADED or NOT_LOADED
     * broadcast, the latter leading to expandPlaylist. onCreate passes one day normally and 0 when
     * a track-info dialog or lookup is being restored.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent(INTENT_ACTION_LOAD, null, this,
                Audio317390_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for a live stream. StreamInfo.empty() is matched by reference and,
     * like null, yields just the item title with no stream section. Otherwise a non-empty song
     * title is added after two line separators, and the stream section lists online or offline
     * status, current and unique listeners, peak, maximum and bitrate on five lines. Artist, album
     * and year are set to empty strings so onPrepareDialog hides those rows; the description comes
     * from the item.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + streamInfo.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            streamInfo.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Final step of a stream lookup: clears the task and item so no lookup counts as running, then
     * posts the dialog switch to uiHandler, which runs it on the thread that created the activity
     * whatever thread called in. The progress dialog is removed before the details dialog opens
     * with the scroll reset to the top.
     */
    void showStreamInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillStreamTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentFromLastHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Tints for the controls; applyThemeColors recomputes both, and the indicator updaters choose
     * between them by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Works out the active tint (the toolbar theme's primary text color when swatchColor is -1,
     * else swatchColor) and the inactive tint (the theme's secondary text color derived from the
     * active one, or the active one when the theme attribute is missing), then tints play, pause,
     * previous, next, title and both times active. Shuffle and repeat get the inactive tint here
     * as a base; updateShuffleIndicator and updateRepeatIndicator pick by mode when they next run.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId), activeColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleViewer = (TextView) findViewById(R.id.track_title);
        if (trackTitleViewer != null) {
            trackTitleViewer.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, onStop unregisters and nulls it, so a start after a stop registers
     * again and two starts in a row do not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * serviceBindRequested is set before every bindService, so onStart does not bind again while a
     * connection is pending; serviceBound turns true only once the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The service instance is read through the binder's serviceReference; the seek bar and
            // buttons are refreshed at once, and blinking starts when this list is the one paused.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarAndState();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two lists: if the service already holds a non-empty list that
            // isSameAs this one, the screen adopts the service's instance so both share one object
            // and the adapter shows it. If the service holds nothing, it is given this list. A
            // different non-empty list is left playing in the service, and the controls then treat
            // it as not this screen's.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Use the service's playlist instance if it holds the same list
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // The auto-play request is consumed here and cleared, so refreshPlaylistAdapter
                // does not start the same track a second time. As there, it never interrupts the
                // service: it starts only when playback is stopped, or paused on a different list.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack comes from the launch intent and is set to -1 after one attempt,
                // whether or not playback was allowed.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the indicators show the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * On connection the cache file is selected before the tasks file is merged in and deleted. On
     * disconnection the artwork loader is dropped along with the flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCacheFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(CACHE_TASKS_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            artworkLoader = null;
        }
    };

    // Blinks the current time label while a track is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label's visibility; showCurrentTimeLabel stops the timer and
            // forces the label visible, so a resume or stop does not leave it hidden.
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * True means the next tick shows the label, false hides it.
     */
    private boolean blinkState = false;

    private TextView trackTitleView;

    /**
     * Created with the activity, so posted work runs on the activity's thread; lookup callbacks
     * use it for their dialog changes.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Ticker for the seek bar: while the service is playing it reposts itself every 1000 ms, and
     * it stops by not reposting once playback halts. A position of -1 shows "0:00". It does
     * nothing when the service or seek bar is gone, which ends the loop after onStop nulls
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Screen rotation at creation, or -1 if no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Collapses the refresh item's action view and cancels any request left for
     * onCreateOptionsMenu, so a later menu rebuild does not reopen it.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu expands it once the item is found.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The intent carries only the file name; the list itself is passed through the manager's
     * static setCurrentPlaylist, so it is set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(INTENT_ACTION_SAVE_PLAYLIST, null, this,
                Audio317390_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio317390_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reads the effective modes (stored preference first) and retints both indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showCurrentTimeLabel() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then shows position zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False without a connected cache service or for a null or empty name; otherwise the name is
     * turned into a full path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int mediaType) {
        int stringId = R.string.ringtone;
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(mediaType));
        }
        String mediaTypeName = getString(stringId);
        return mediaTypeName;
    }

    /**
     * Last step of the ringtone chain, after both permissions. It checks in order that external
     * storage is mounted, that a list exists, that the index is valid (a cleared pending track of
     * -1 fails here and shows the selected-item error), that the item is not a live stream, and,
     * for TYPE_RINGTONE only, that the device has phone capability. The work itself goes to
     * SetRingtoneService with the item, the list's folder and the type.
     */
    private void setRingtoneFromPermission(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String mediaTypeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, mediaTypeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Can't set the ringtone on a device without phone capabilities
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(SET_RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
                        ringtoneIntent.putExtra(SET_RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        ringtoneIntent.putExtra(SET_RINGTONE_EXTRA_RINGTONE_TYPE, type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mediaTypeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, mediaTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
     * API 23 the platform is asked.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing telephony manager
     * counts as capable.
     */
    private boolean canSetRingtone() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    // checks if external storage is available for read and write
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // A read-only mount reports a different state and yields false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * One listener serves both buttons, so it tells them apart by the which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the ringtone chain when write-settings access is missing: after confirmation
     * it opens the system screen for this package and waits for onActivityResult with
     * SYSTEM_SETTINGS_REQUEST_CODE. The pending pair stays set while the user is on that screen;
     * Cancel, another button or backing out clears it.
     */
    private void requestWriteSettingsPermission(int reqCode, int trackIndex) {
        pendingRequestType = reqCode;
        pendingRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent askIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                askIntent.setData(Uri.parse("package:com.mivorio.dev731714.app798638"));
                                startActivityForResult(askIntent, SYSTEM_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. The builder's empty shell carries the id, the current modes and this class name
     * and goes through the static setter, while the intent carries the array ids. Refresh progress
     * is shown until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(INTENT_ACTION_EXPAND, null, getApplicationContext(),
                Audio317390_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio317390_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio317390_track_files);
        expandIntent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio317390_track_titles);
        expandIntent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio317390_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio317390_track_types);
        expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter once, with this screen as its item-click and context-menu listener, and
     * afterwards only swaps the list into it; then restores the saved scroll row.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layout = R.layout.audio_list_row_audio317390;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layout);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // A track named by the launch intent starts only when the service is stopped, or paused on
        // a different list, so playing audio is not interrupted; autoPlayTrack is reset so the
        // same track is not started twice.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSameList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file in private mode (0), shared with any screen that opens the same name,
     * unlike getPreferences, which is per activity and holds the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app798638.AudioActivity", 0);
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefValue = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(prefValue);
        }
        return result;
    }

    /**
     * Defaults to SEQUENTIAL; the value is stored under EDIT_MODE_PREF by setShuffleMode.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefValue = prefs.getString(EDIT_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(prefValue);
        }
        return result;
    }

    /**
     * Everything saved here is read back in onCreate, not onRestoreInstanceState. The scroll
     * position is taken live from the open dialog, so it is written only while the details dialog
     * is showing and its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(EXTRA_TRACK_INFO_LOADING, gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves the first visible row and the player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Row 0 when nothing was saved; does nothing before onCreate has created the layout manager.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when service and list exist and the service's current list isSameAs this screen's;
     * it gates controls, seek updates and AudioServiceReceiver, so broadcasts about another list
     * are ignored.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or the list
     * is empty, which is saved as row 0. Player state and current index are written only when a
     * list exists, and the commit is synchronous.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Moves the list's cursor to position, then, if the adapter has an item there and the service
     * is known, hands the list to the service and sends the play intent with the index.
     * trackTitleView is set to null so that updateSeekBarAndState takes the service's now-playing
     * text on its next run.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playTrackIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(playTrackIntent);
            trackTitleView = null;
            // After a lost connection the same intent is used to bind again, and the UI refresh is
            // left to onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playTrackIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarAndState();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On return from the write-settings screen the request continues to the storage step only if
     * access is now granted and a request is pending; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SYSTEM_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * One toast is reused, so quick successive mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service without losing its place; callers
     * assign newPlaylist to playlist first. When the service's list is not identical to it but
     * isSameAs it, the current index is kept if it still points at the service's current item;
     * otherwise that item is searched in the new list, first as an item, then by url. For example,
     * with no current index and a current item of url "u" at position 3 of the new list, the new
     * index becomes 3.
     */
    private void applyPlaylistChanges(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceCopy = audioService.getPlaylist();
            if (serviceCopy != null) {
                Playlist.validate();
                if (!serviceCopy.isIdentical((Object) playlist)) {
                    // A service playing some other list is left untouched.
                    if (!serviceCopy.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = serviceCopy.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(serviceCopy.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            // Same track may still be in the new list, at a different index
                            currentTrackIndex = newPlaylist.indexOf(oldItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUrl(oldItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state follows the service so the rows show the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // cancel(true) also interrupts the task's thread if it is running; clearing
            // gettingTrackInfo means no lookup counts as pending.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        // A blink left running while paused would keep ticking on this screen's views.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; items marked handled are not passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text comes from the service when it has a prepared track: its now-playing text
            // (unless it is the no_track text) wrapped in listening_to, plus the url of a remote
            // item. Without that, the list's current item is formatted by buildNowPlayingText, and
            // an empty result falls back to the app label.
            case R.id.share:
                String extraText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (extraText.length() > 0) {
                            extraText = extraText + " ";
                        }
                        extraText = extraText + audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    extraText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppLabel.get(this, themeAccent));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes from the menu need a list and pass no toast text.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Refresh saves the scroll row first, since the rebuilt list is shown through
            // refreshPlaylistAdapter, which restores it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the list to the service and plays its current index, passed unchanged
            // even when it is -1; without a list index 0 is used.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local cursor moves and the rows are redrawn so the highlight follows.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF > ONE_TRACK > ALL_TRACKS > OFF
                Playlist.RepeatMode mode = getRepeatMode();
                String text = null;
                switch (mode) {
                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;

                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;

                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the row position and its group id
     * the action, which onContextItemSelected decodes. Track info is offered only for an existing
     * item, and ringtone also needs phone capability; nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Feature switches, all on here; they are checked both when the menu is built and when an
     * entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Group ids of the context menu actions; they must stay distinct because onContextItemSelected
     * switches on them, while the item id carries the row position.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_CLICK = 15;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_RESET_POSITION = 18;

    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;

    /**
     * Handles a context menu entry: the item id is the row, the group id the action. Requests that
     * go to a cache service not yet connected are collected in serviceIntent and started after the
     * switch; groups not listed go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int menuGroup = item.getGroupId();
            // The progress dialog is shown with the item recorded; onPrepareDialog then starts the
            // lookup.
            if (menuGroup == MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            }
            boolean sendAnalytics = false;
            Intent serviceIntent = null;
            switch (menuGroup) {
                // Each set action checks write-settings access first and only then storage
                // permission, so both grants are in place before SetRingtoneService is started.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQ_PERM_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQ_PERM_SET_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQ_PERM_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQ_PERM_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQ_PERM_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQ_PERM_SET_ALARM, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String extraText = buildNowPlayingText(audioItem);
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to, AppLabel.get(this, themeAccent));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Downloads a non-live, downloadable item and plays it once stored. The play
                // intent names the track, list id, manager prefix and title, and embeds a
                // PendingIntent that reloads the list from PLAYLIST_FILENAME. Each PendingIntent
                // gets a fresh request code from IdGenerator, because PendingIntents with matching
                // intents and equal request codes are treated as one.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int downloadRequestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent(INTENT_ACTION_PLAY, null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio317390_PlaylistManager.getActionPrefix());
                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, itemTitle);
                            }
                            Intent playlistLoadIntent = Audio317390_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A connected cache service gets the download call directly;
                                // otherwise the same request goes by intent with the autoplay
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
                                    startService(cacheIntent);
                                }
                                sendAnalytics = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                            } else {
                                audioCacheService.startDownload(audioItem.url);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_CLICK:
                    playTrackAt(position);
                    sendAnalytics = true;
                    break;

                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                    }
                    break;

                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                    }
                    break;

                // Resets the stored size of the row's url to 0 in the cache service; for the
                // current track of the playing list it also seeks the player to 0. Rows are
                // redrawn only when something was reset.
                case MENU_GROUP_RESET_POSITION:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needNotifyDataChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(position), 0);
                            }
                            needNotifyDataChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(position), 0);
                            needNotifyDataChanged = true;
                        }
                        if (needNotifyDataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file of the row's url, directly or through a delete intent
                // when the cache service is not connected.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            if (serviceIntent != null) {
                startService(serviceIntent);
            }
            if (sendAnalytics) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Keeps share as an always-shown action with its icon, or removes it; the refresh item stays
     * only when refreshNeeded, and a progress request made before the menu existed is honoured
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before the menu is shown, so the checked shuffle and repeat entries follow
     * getShuffleMode and getRepeatMode; OFF is the default pick for repeat.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills the two managed dialogs each time they are shown. It also runs when the activity
     * restores managed dialogs after re-creation, so a lookup in progress restarts for the
     * gettingTrackInfo read back in onCreate.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each section (artist, album, year, stream, description) has a heading, a line
                // and a text view, shown only when its text is non-empty and otherwise GONE; a
                // missing title shows track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView trackInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (trackInfoArtistHeadingView != null) {
                                trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistLineView != null) {
                                trackInfoArtistLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistTextView != null) {
                                trackInfoArtistTextView.setText(trackInfoArtist);
                                trackInfoArtistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoArtistHeadingView != null) {
                                trackInfoArtistHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistLineView != null) {
                                trackInfoArtistLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistTextView != null) {
                                trackInfoArtistTextView.setVisibility(View.GONE);
                            }
                        }
                        View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView trackInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (trackInfoAlbumHeadingView != null) {
                                trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumLineView != null) {
                                trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumTextView != null) {
                                trackInfoAlbumTextView.setText(trackInfoAlbum);
                                trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoAlbumHeadingView != null) {
                                trackInfoAlbumHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumLineView != null) {
                                trackInfoAlbumLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumTextView != null) {
                                trackInfoAlbumTextView.setVisibility(View.GONE);
                            }
                        }
                        View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView trackInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (trackInfoYearHeadingView != null) {
                                trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearLineView != null) {
                                trackInfoYearLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearTextView != null) {
                                trackInfoYearTextView.setText(trackInfoYear);
                                trackInfoYearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoYearHeadingView != null) {
                                trackInfoYearHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoYearLineView != null) {
                                trackInfoYearLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoYearTextView != null) {
                                trackInfoYearTextView.setVisibility(View.GONE);
                            }
                        }
                        View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (trackInfoShoutcastHeadingView != null) {
                                trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutcastLineView != null) {
                                trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutcastTextView != null) {
                                trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                                trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoShoutcastHeadingView != null) {
                                trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutcastLineView != null) {
                                trackInfoShoutcastLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutcastTextView != null) {
                                trackInfoShoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (trackInfoDescriptionHeadingView != null) {
                                trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionLineView != null) {
                                trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionTextView != null) {
                                trackInfoDescriptionTextView.setText(trackInfoDescription);
                                trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restore the saved scroll position once the view is laid out
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (trackInfoDescriptionHeadingView != null) {
                                trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionLineView != null) {
                                trackInfoDescriptionLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionTextView != null) {
                                trackInfoDescriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Chooses a lookup by item kind: a live stream gets a stream-info task, an asset in
            // the app package gets a duration task, and anything else a metadata fetch on its url.
            // Each result removes this dialog and posts the details dialog.
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    String audioItemSource = audioItem.url;
                    // A stream whose last lookup failed is not fetched again; an empty StreamInfo
                    // is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(audioItemSource)) {
                            gettingTrackInfo = audioItem;
                            AudioLoadCallbacks.ResultListener callbacks = new AudioLoadCallbacks.ResultListener() {
                                @Override
                                public void onResult(StreamInfo streamInfo) {
                                    // A failed lookup is remembered, so the next request for this
                                    // uri skips it.
                                    if (streamInfo == null) {
                                        lastBadHtml = audioItem.url;
                                    }
                                    showStreamInfo(audioItem, streamInfo);
                                }
                            };
                            AudioLoadCallbacks streamInfoTask = new AudioLoadCallbacks(callbacks);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItemSource});
                        } else {
                            showStreamInfo(audioItem, StreamInfo.empty());
                        }
                        break;
                    }
                    gettingTrackInfo = audioItem;
                    // Shared completion handler of the asset and metadata lookups: the fetched
                    // title wins when it is non-empty, and the item's own title and description
                    // fill the rest.
                    TrackInfoCallback callbacks = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        trackInfoTitle = (trackInfo.title != null && trackInfo.title.length() > 0) ? trackInfo.title : audioItem.title;
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetDurationTask assetDurationTask = new AssetDurationTask(callbacks);
                        trackInfoTask = assetDurationTask;
                        try {
                            // A list still loading after a re-creation is null: its folder is
                            // the default one.
                            String assetFolderName = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                            // The asset path is folder/name: folder "music" and source "a.mp3"
                            // give "music/a.mp3"; a null or empty folder uses the source alone.
                            String subPath = (assetFolderName != null) && !("".equals(assetFolderName))
                                    ? assetFolderName + "/" + audioItemSource : audioItemSource;
                            assetDurationTask.execute(new AssetFileDescriptor[]{getAssets().openFd(subPath)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        fillStreamTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callbacks);
                    trackInfoTask = metadataFetchTask;
                    metadataFetchTask.execute(new String[]{audioItemSource});
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Audio317390.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds a managed dialog the first time its id is shown and again after removeDialog. OK or
     * cancel on the details dialog clears showingTrackInfo so it is not shown again after
     * re-creation. Cancelling the progress dialog stops the lookup and removes the dialog, so the
     * next request builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Row index named by the launch intent, -1 for none; read in onCreate on a fresh launch only.
     */
    private int autoPlayTrack = -1;

    /**
     * Playlist manager actions used by loadPlaylistWithMaxAge and expandPlaylist.
     */
    private static final String INTENT_ACTION_LOAD =
            "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_EXPAND =
            "com.mivorio.dev731714.app798638.Audio317390.PlaylistManager.action.EXPAND";

    /**
     * False for a null url or the url of the last failed lookup: with lastBadHtml equal to "x",
     * asking for "x" gives false and for "y" true.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. While the service plays this
     * list the bar is enabled with the track duration as its maximum, position and total time are
     * shown (-1 as "0:00"), and a seek listener is attached; otherwise everything returns to the
     * idle state and the rows are redrawn.
     */
    private void updateSeekBarAndState() {
        // Make sure the SeekBar control reflects the state of the AudioService
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps an error or other text already shown; only an empty or no_track title,
                    // or a dropped title view (as after playTrackAt or onStop), is replaced with
                    // the service's now-playing text.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second ticker only while audio plays; progressRunnable keeps
                    // itself going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this list is the one playing; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reset the UI to the initial state
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows the pause button while the current playlist is playing, else the play button.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint; SEQUENTIAL and any other mode
     * restore the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS uses the plain repeat icon, both in
     * the active tint; OFF and anything else show the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317390_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up the screen in order: controls, list view, restored state, launch extras, the
     * playlist, ads and theme colors.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio317390_activity_title);

        // The controls stub is inflated before the buttons are looked up so they can be found; -1
        // (View.NO_ID) leaves the inflated root with the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setOnClickListener(this);
        }
        ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes need not
        // relayout the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeAccent == -1) {
            themeAccent = AppLabel.getLabelResId(this);
        }

        boolean someTaskRunning;
        // Restores the track-info and menu state saved in onSaveInstanceState. someTaskRunning is
        // true when the details dialog was open or a lookup was in flight; getParcelable gives
        // null when none was saved.
        if (state != null) {
            someTaskRunning = state.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = someTaskRunning;
            lastBadHtml = state.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfo = (AudioItem) state.getParcelable(EXTRA_TRACK_INFO_LOADING);
            if (gettingTrackInfo != null) {
                someTaskRunning = true;
            }
            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = state.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            someTaskRunning = false;
        }

        Intent intent = getIntent();
        // Read on a fresh launch only, so a re-created screen does not play it again.
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it (age limit 0 while a
        // dialog or lookup is being restored, one day otherwise) and arrives by broadcast; a plain
        // list is built at once from the four resource arrays with the stored modes and shown.
        if (!Audio317390_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio317390_track_types, R.array.Audio317390_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !someTaskRunning ? MILLISECS_PER_DAY : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio317390_track_files,
                        R.array.Audio317390_track_titles, R.array.Audio317390_track_descriptions,
                        R.array.Audio317390_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is not bound yet at this point, so a launch track waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // With the manager busy, both flags get the expandability result only on a fresh
            // launch; after re-creation the restored values stay. Refresh progress is shown while
            // it expands.
            if (state == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio317390_track_types,
                        R.array.Audio317390_track_files);
            }
            if (Audio317390_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // this pulls up the device volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means take the text color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    /**
     * Answer to a storage permission request: on a grant the pending row is set as the matching
     * sound type. An empty result, which the platform sends when the request is interrupted, or a
     * denial does nothing. The pending pair is cleared in every case, including codes handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERM_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromPermission(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQ_PERM_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromPermission(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQ_PERM_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromPermission(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Flags that the instance is being kept for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists react: EXPANDED status triggers a fresh expansion, SAVED reloads with
     * a one-day limit, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio317390_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService with the START action unless a bind is already pending or connected,
     * registers the three local receivers, and refreshes the controls at once so they show the
     * idle state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent(INTENT_ACTION_START, null, this, AudioService.class);
            i.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioServiceFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioServiceFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioServiceFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioServiceFilter.addAction(BROADCAST_ERROR);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            setRingtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBarAndState();
    }

    /**
     * A swatch of -1 leaves the controls' background as is; the text color goes to
     * applyThemeColors, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchPrimaryTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchPrimaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and drops cached views, which
     * updateSeekBarAndState and setTrackTitle look up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio317390_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBindRequested is reset only together with an actual unbind. A bind not yet
        // connected, or whose service disconnected, is still registered and is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED take the manager's list, keep
     * the modes from preferences rather than those stored with it, reconcile it with the service
     * and redraw. LOADED also saves the list again and refreshes the controls; EXPANDED ends the
     * refresh progress. NOT_LOADED starts an expansion, ERROR hides the progress for
     * ERROR_EXPANDING, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean applyToService = true;
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // old one: the new list is handed over only when a service exists and holds either
                // no list or the list this screen showed. && binds tighter than ||, so a service
                // without a list keeps the flag true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio317390_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistChanges(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the loaded list back through the manager so the stored copy carries
                    // the current modes.
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndState();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // When the manager reports no list loaded, the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio317390_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistChanges(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
                return;
            }
            if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // A status name that matches no PlaylistStatus makes valueOf throw
                // IllegalArgumentException.
                String statusName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, ignoring all of them unless
     * isPlayingCurrentPlaylist holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Preparing shows the new title, the pause button and a reset bar; Stopped resets
                // the bar and blanks a title other than no_track; Playing resyncs everything;
                // Paused shows play and starts the blink. Rows are redrawn afterwards so their
                // play state follows.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarAndState();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text becomes no_track; while the service is stopped and the title already
            // shows something else, the new text is replaced by a blank title, matching what the
            // Stopped state does.
            if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Errors are shown in the title line; TRACK_CHANGED needs no action here.
            if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The screen whose list and services are checked; doInBackground reads them on a
         * background thread.
         */
        Audio317390 activity;

        /**
         * Walks the list until it ends or the task is cancelled, reconciling each url's cache
         * entry: a cached flag is dropped when storage is unavailable or the file is gone, and a
         * DOWNLOADED entry is flagged when its file exists, else reset to NONE. With the player
         * known, queued downloadable non-live items start downloading when online, a non-current
         * item still PLAYING or STREAMING becomes STOPPED, and the playing list's current item is
         * marked STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityChecker.isCacheAvailable();
                boolean networkAvailable = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the playing list no item is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its stored state.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the cached flags and DOWNLOADED entries are
                    // reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
