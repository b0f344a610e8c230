/*
 * Shows a list of audio tracks and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService, mirroring their local broadcasts in a control bar with play,
 * pause, previous, next, shuffle, repeat, a seek bar and a title. The playlist field is the state
 * shared by the list adapter, the menus and the playback service; it is either built straight from
 * resource arrays or comes back from Audio509780_PlaylistManager by broadcast. onStart binds both
 * services and registers four local receivers, and onStop unbinds and unregisters them.
 * Sound-setting actions pass a write-settings check and a storage permission check before
 * SetRingtoneService starts, and shuffle and repeat modes persist in shared preferences.
 */
package com.mivorio.dev794332.app950522;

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

import com.mivorio.dev794332.app950522.AudioService.PlayerState;
import com.mivorio.dev794332.app950522.Playlist.AdvanceSource;
import com.mivorio.dev794332.app950522.Playlist.RepeatMode;
import com.mivorio.dev794332.app950522.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control-bar buttons and as the adapter's row click and context
 * menu listener; onCreate wires the buttons to this instance and refreshPlaylistView passes it to
 * the adapter.
 */
public class Audio509780 extends MivorioActivity implements
    View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {

    /**
     * Each constant is the group id of one context menu entry whose item id is the row position;
     * onContextItemSelected switches on the group id and reads the position back from the item id.
     * The ringtone, notification and alarm values also serve as permission request codes, so
     * onRequestPermissionsResult can tell the three sound types apart.
     */
    private static final int CONTEXT_TRACK_RINGTONE = 1;
    private static final int CONTEXT_TRACK_NOTIFICATION = 2;
    private static final int CONTEXT_TRACK_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * onCreateContextMenu adds none of the values 11 to 19 itself; it hands the menu and position
     * to AudioListAdapter.addTrackActions, and onContextItemSelected handles these ids.
     */
    private static final int CONTEXT_TRACK_CACHE = 11;
    private static final int CONTEXT_TRACK_PRELOAD = 12;
    private static final int CONTEXT_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_TRACK_PLAY_AUTO = 14;
    private static final int CONTEXT_TRACK_PLAY_WIFI = 15;
    private static final int CONTEXT_TRACK_PAUSE = 16;
    private static final int CONTEXT_TRACK_STOP = 17;
    private static final int CONTEXT_TRACK_PROGRESS_ZERO = 18;
    private static final int CONTEXT_TRACK_DELETE_CACHED = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound action. It differs from the context
     * constants, which are used as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog: onCreateDialog builds each dialog once and onPrepareDialog fills
     * it on every show. DIALOG_PROGRESS is removed with removeDialog after a lookup, so it is
     * rebuilt the next time.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached, keyed by "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last action bar color from onToolbarSwatchReady, applied as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and the receivers compare it with the no_track string to decide whether to
     * blank or replace the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. It stays set after
     * onServiceDisconnected and after onStop unbinds, so callers test it for null before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service's onServiceConnected and either its onServiceDisconnected or
     * onStop's unbind; onStart binds only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Running or last cache sync; startCacheSync starts a new one only when this is null or
     * finished, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Root of the track info dialog layout, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info text shown by DIALOG_TRACK_INFO, written by showTrackInfo and saved and restored
     * with instance state, so a recreated screen reopens the dialog with the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a lookup is pending. It is saved as a
     * parcelable under "GettingTrackInfo", so after recreation onCreate knows a lookup was in
     * progress and asks for a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * Loader started from onPrepareDialog for the pending item; cancelled by the progress dialog's
     * cancel listener and in onDestroy, and cleared by showTrackInfo.
     */
    AsyncTask loadTask;
    /**
     * URL compared by isNewBadUrl: a live stream whose URL equals it skips the network lookup. In
     * this file it is only assigned from saved state in onCreate and saved again in
     * onSaveInstanceState.
     */
    volatile String lastBadUrl;

    /**
     * Whether the resource arrays need expanding by Audio509780_PlaylistManager. When true the
     * playlist is loaded or expanded by that service, saved in onStop, and reloaded or expanded
     * again in onRestart depending on the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once playlist and service are both ready; onCreate sets it
     * false and it is cleared after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the platform asks for a retained instance during a configuration change, and
     * cleared in each onPause.
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate and used without null checks by the receivers and by playTrack when they
     * call getAdapter, so it must be set before any broadcast or click arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only while needRefreshAction holds; null before the options menu
     * exists, in which case endRefreshSpinner defers through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records an endRefreshSpinner call made before the menu existed; onCreateOptionsMenu replays
     * it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set from playlistExpandable or
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open: showTrackInfo sets it, the dialog's OK
     * button and cancel clear it, and it is saved so onPrepareDialog fills a restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected may swap in the service's own instance when
     * both are the same playlist, and the playlist receiver replaces it when a load or expansion
     * finishes.
     */
    private Playlist playlist;
    private CacheManager cacheHelper;

    /**
     * Views looked up lazily with findViewById on first use. onStop and playTrack reset titleView
     * and onStop resets progressBar, so both are looked up again afterwards.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Cached on first lookup in onCreate or updatePlayPauseButtons; updatePlayPauseButtons keeps
     * exactly one of the two visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once, and the share fallbacks pass it to
     * AppInfo.getTitle.
     */
    int accentColor = -1;
    /**
     * Pending sound action (a CONTEXT_TRACK_* group id) and the row position it applies to,
     * carried across the asynchronous permission steps; -1 in both means nothing is pending, and
     * each completed or declined step resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackType = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Colors for active and inactive control icons; applyToolbarColors recomputes both from the
     * toolbar theme or the swatch color, and the shuffle and repeat indicators choose between
     * them.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. serviceBinding
     * is set whenever bindService is called and cleared only in onStop, so onStart skips a second
     * bind while one is pending and onStop still unbinds a connection that dropped.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the sound and share entries, checked both when the context menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: true while the blink runnable has hidden the current time.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, as in showTrackInfo
     * and onPrepareDialog, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Default display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; played once by
     * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it refreshes the controls, reconciles the
     * activity's playlist with the service's, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service whose get() may yield null, which the
            // following checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Controls are refreshed before reconciliation so they reflect whatever the service is
            // playing now.
            updateNowPlayingUi();
            // A service already paused on this playlist restarts the blinking current time.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds a non-empty list that is the same playlist, so the
            // activity adopts the service's instance and both share one object; it holds nothing
            // or an empty list, so it receives this playlist; or it holds a different non-empty
            // playlist, which is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // The launch intent's track wins over autoPlayFirst; both are cleared so a later
                // reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are refreshed whether or not a playlist was reconciled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and since serviceBinding
            // stays true onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; connecting selects the cache files and starts a sync of
     * cache records against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            // switchFile and preload are both called before startCacheSync, so the sync begins
            // after them.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio509780_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheHelper are cleared on disconnect.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick flips the time's visibility; INVISIBLE rather than GONE keeps its space in the
        // layout so the neighbouring views do not shift. Ticks before the view has been found do
        // nothing.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run posts itself again on the seek bar
     * only if isPlaying, so the loop ends on pause or stop and is restarted by updateNowPlayingUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, so the label shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Audio509780.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Storage permission step for a sound action, reached once writing system settings is allowed.
     * It stores the action and position first, because the rationale dialog and
     * onRequestPermissionsResult finish the work later and read them back from the fields.
     */
    private void handleStoragePermission(int action, int trackType) {
        permissionRequestCode = action;
        permissionTrackType = trackType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, an explanation dialog comes first; its OK
            // button makes the request with the stored code, while Cancel, any other button or
            // dismissing drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio509780.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                });
            } else {
                // The request code is the action itself, so onRequestPermissionsResult switches on
                // CONTEXT_TRACK_RINGTONE, NOTIFICATION or ALARM.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Permission already held: the action maps to a RingtoneManager type at once. For
            // example action 3 with position 5 calls setAsSound(5, TYPE_ALARM); any other action
            // does nothing.
            switch (action) {
                case CONTEXT_TRACK_RINGTONE:
                    setAsSound(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_TRACK_NOTIFICATION:
                    setAsSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_TRACK_ALARM:
                    setAsSound(trackType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here keeps a later onActivityResult from repeating the action.
            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    }

    /**
     * Asks Audio509780_PlaylistManager to load the saved playlist file, passing maxAgeMillis as an
     * extra, for instance one day from onCreate or 0 when track info is showing or being fetched.
     * The outcome comes back later as one of the broadcasts PlaylistManagerReceiver listens for,
     * not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.action.LOAD", null, this, Audio509780_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", "Audio509780_playlist.json");
        msgIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        // Start playback of the selected track.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with each entry's action as group id and the row position as item id,
     * which onContextItemSelected reads back. An invalid position or a missing playlist gives no
     * entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise a generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with telephony; notification and alarm sounds do
        // not.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(CONTEXT_TRACK_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_TRACK_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_TRACK_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // Row-specific download and playback entries are added by the adapter, which receives the
        // service references as they are, possibly null.
        AudioListAdapter.addTrackActions(menu, position, playlist, audioService, cacheService);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509780_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. The permission is read again rather than taken
     * from resultCode: if writing is now allowed and a sound action is pending, the storage step
     * follows; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackType != -1) {
                    handleStoragePermission(permissionRequestCode, permissionTrackType);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar clicks by view id. Play, pause and stop send intents to the bound
     * service's class; previous and next go to the service only while it plays this playlist, and
     * otherwise just move the local selection.
     */
    @Override
    public void onClick(View v) {
        int itemIndex;

        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, which names the
                // playlist's current index (0 with no playlist) and player type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                itemIndex = 0;
                if (playlist != null) {
                    itemIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev794332.app950522.extra.TRACK_INDEX", itemIndex);
                playIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop do nothing until the service reference is set.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // Not playing this playlist: the selection moves in the local playlist only, and
                // the whole list is redrawn so the rows reflect the new current index.
                if (playlist != null) {
                    playlist.previous();

                    // Update the UI.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceSource.MANUAL);

                    // Update the UI because the current track may have changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with a toast.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action; an item id of -1 is not a
     * row and goes to super. Every case except default returns true, even when it stops early for
     * a missing playlist, item or permission flag.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean found;
        AudioItem audioItem;
        final int id = item.getItemId();

        if (id == -1) return super.onContextItemSelected(item);

        final int itemId = item.getGroupId();
        switch (itemId) {
            // Track info only records the item and opens the progress dialog; live and stored
            // tracks take the same path here, and onPrepareDialog picks the loader.
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.type.isLive()) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        } else {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                }
                break;
            // Each sound action first needs permission to write system settings, then storage
            // permission; the chain ends in setAsSound with the row position taken from the item
            // id.
            case CONTEXT_TRACK_RINGTONE:
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    handleStoragePermission(itemId, id);
                } else {
                    requestWriteSettingsPermission(itemId, id);
                }
                break;
            case CONTEXT_TRACK_NOTIFICATION:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    handleStoragePermission(itemId, id);
                } else {
                    requestWriteSettingsPermission(itemId, id);
                }
                break;
            case CONTEXT_TRACK_ALARM:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    handleStoragePermission(itemId, id);
                } else {
                    requestWriteSettingsPermission(itemId, id);
                }
                break;
            // Share text comes from buildNowPlayingText; an item with neither title nor URL falls
            // back to listening_to with the app title. A missing playlist or item shows a toast
            // and starts nothing.
            case CONTEXT_SHARE:
                if (!shareAllowed) {
                    break;
                }
                int messageId = 0;
                Intent intent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        messageId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Builds a PendingIntent that plays this track once its download finishes. The play
            // request, and the playlist load request attached to it, each get a fresh RequestCodes
            // code. PendingIntents match by intent and request code, not by extras, so with flag 0
            // a reused code would hand back an older intent with stale extras.
            case CONTEXT_TRACK_CACHE:
                // Only an item that reports itself downloadable and not live is cached with a play
                // request.
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                    break;
                }
                int requestCode = RequestCodes.next();
                Playlist list = playlist;
                String title = audioItem.title;
                // The intent names AudioService directly rather than audioService's class, so it
                // can be built while the service is unbound.
                Intent playIntent = new Intent("com.mivorio.dev794332.app950522.audio.action.PLAY", null, this, AudioService.class);

                playIntent.putExtra("com.mivorio.dev794332.app950522.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
                if (list != null) {
                    playIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYLIST_ID", list.id);
                }
                // The manager prefix and title travel with the play request alongside the track
                // index and playlist id.
                playIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYLIST_MANAGER_PREFIX", Audio509780_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev794332.app950522.extra.TITLE", title);
                }
                // Add an Intent to load the playlist.
                Intent loadIntent = Audio509780_PlaylistManager.createLoadIntent(this, "Audio509780_playlist.json");
                PendingIntent load = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYLIST_LOAD_INTENT", load);

                PendingIntent play = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (play != null) {
                    // A bound cache service gets the call directly; otherwise a DOWNLOAD intent
                    // with the same URI, the AUTOPLAY flag and the play PendingIntent starts the
                    // service, so the download runs either way.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, play);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev794332.app950522.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY_INTENT", play);
                        startService(downloadIntent);
                    }
                } else {
                    // Without a PendingIntent nothing is downloaded; the menu event still counts
                    // as handled.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Preloading uses the same filter as caching but carries no play request, and its
            // fallback intent sets AUTOPLAY false.
            case CONTEXT_TRACK_PRELOAD:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.startDownload(audioItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev794332.app950522.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            // Cancelling needs the bound cache service; with it unbound there is no intent
            // fallback and the entry does nothing.
            case CONTEXT_TRACK_CANCEL_DOWNLOAD:
                if (playlist == null || cacheService == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                cacheService.cancelDownload(audioItem.uri);
                break;
            // Both play entries start the row the same way through playTrack.
            case CONTEXT_TRACK_PLAY_AUTO:
            case CONTEXT_TRACK_PLAY_WIFI:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service plays this playlist and the row is its current
            // track; for any other row the entry does nothing.
            case CONTEXT_TRACK_PAUSE:
                found = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                found = true;
                            }
                        }
                    }
                }
                if (!found) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;
            // Same test as pause: stop reaches the service only for the current row of the
            // playlist it plays.
            case CONTEXT_TRACK_STOP:
                found = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                found = true;
                            }
                        }
                    }
                }
                if (!found) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;
            // For the row now playing, the service seeks to 0 and the stored progress is reset
            // when the cache service is bound; for any other row only the stored progress is
            // reset, and only with the cache service bound. The list is redrawn only when one of
            // these happened.
            case CONTEXT_TRACK_PROGRESS_ZERO:
                boolean progressUpdated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(id), 0);
                        }
                        progressUpdated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(id), 0);
                        progressUpdated = true;
                    }
                    if (progressUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting goes to the bound cache service or, when it is unbound, through a DELETE
            // intent with the item's URI.
            case CONTEXT_TRACK_DELETE_CACHED:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.deleteCached(audioItem.uri);
                } else {
                    // If the service isn't bound, still attempt the delete operation.
                    Intent deleteIntent = new Intent("com.mivorio.dev794332.app950522.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and status state, then picks how the playlist
     * arrives: a load request to Audio509780_PlaylistManager for an expandable playlist, a direct
     * build from resource arrays otherwise, or nothing new while the manager is still loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the four receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509780_activity_title);

        ViewStub stub;
        // The control bar is inflated from a stub; NO_ID keeps the inflated root's own id instead
        // of giving it the stub's id.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached; each control found gets this activity as click listener,
        // and missing ones are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton mc = (ImageButton) findViewById(R.id.prev);
        if (mc != null) {
            mc.setOnClickListener(this);
        }
        mc = (ImageButton) findViewById(R.id.next);
        if (mc != null) {
            mc.setOnClickListener(this);
        }

        mc = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (mc != null) {
            mc.setOnClickListener(this);
        }
        mc = (ImageButton) findViewById(R.id.indicator_repeat);
        if (mc != null) {
            mc.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize lets adapter content changes skip a full relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getTitleResId(this);
        }

        boolean restoredTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. restoredTrackInfo and gettingTrackInfo record
        // whether the track info dialog was open or a lookup was pending, which later forces a
        // fresh playlist load.
        if (savedInstanceState != null) {
            restoredTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A saved title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen has played the launch's track already.
        if (intent != null && savedInstanceState == null) {
            // A launch intent may name a track to play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and any
        // other is built straight from resources. When the manager is already loading, the
        // broadcast will deliver the playlist, and a fresh start only works out whether the
        // refresh action is needed.
        if (!Audio509780_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509780_track_types, R.array.Audio509780_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It drops to 0 when
                // track info was showing, restored or being fetched.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoredTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Built in place from the four resource arrays with the stored shuffle and repeat
                // modes, using the same key and id as expandPlaylist, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio509780/playlist_950522_794332_509780";
                expander = expander.fromResources(this, R.array.Audio509780_track_files, R.array.Audio509780_track_titles, R.array.Audio509780_track_descriptions, R.array.Audio509780_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509780_track_types, R.array.Audio509780_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running expands the refresh item's action view, or defers that
            // until the menu exists.
            if (Audio509780_PlaylistManager.isExpanding(this)) {
                endRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdConsent.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is recorded only when a default display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 asks applyToolbarColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog once per id until removeDialog discards it; the contents are
     * filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState; OK and cancel both clear showingTrackInfo, so the dialog is
                // not reopened after recreation.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling stops the running loader with interruption and removes the dialog so
                // the next lookup builds a new one. Without a loader nothing is reset and the
                // dialog simply closes.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, keeps share as an always-visible action only when enabled, and
     * keeps refresh only while needRefreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater sherlockActionBarInflater = getMenuInflater();
        sherlockActionBarInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ((item != null)) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here, and an endRefreshSpinner call made before the menu existed
        // is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                endRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(sherlockActionBarInflater, menu, false);
    }

    /**
     * A delayed ad load puts the banner into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdConsent.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any track info loader and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled are consumed here; the rest, including both shuffle entries, are also
     * offered to the base class, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll and playback state are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Share text prefers what a prepared service reports as now playing, followed by its
            // current item's URL; otherwise it uses the playlist's current item, and with nothing
            // at all listening_to with the app title. A now-playing text equal to no_track is not
            // used.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Each time the screen leaves the foreground the list position and playback state are saved,
     * and the retain flag is cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For track info it fills the dialog from the trackInfo fields; for
     * the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional field is a heading, a rule line and a text view: all three show
                // for a non-empty value and all three are GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is the offset saved with instance state, or 0 for a
                            // new dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams: a URL other than lastBadUrl is queried by TrackInfoUrlLoader,
                    // while a URL equal to it shows the dialog at once with empty listener
                    // details.
                    if (item.type.isLive()) {
                        if (isNewBadUrl(item.uri)) {
                            pendingItem = item;
                            TrackInfoUrlLoader urlLoader = new TrackInfoUrlLoader(new Audio509780_TrackInfoResultListener(this, item));
                            loadTask = urlLoader;
                            urlLoader.execute(item.uri);
                        } else {
                            showTrackInfo(item, PlaylistTrack.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio509780_TrackInfoLoadedCallback(this, item);
                        // Asset tracks are read from the assets, with the playlist folder as a
                        // prefix. For example, folder "music" and url "a.mp3" give "music/a.mp3".
                        // A dialog restored before the playlist is loaded again has no folder.
                        if (item.isAsset()) {
                            TrackInfoFileLoader fileLoader = new TrackInfoFileLoader(callback);
                            loadTask = fileLoader;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                // openFd gives a descriptor for the asset; a missing asset throws
                                // IOException, which clears the lookup state and posts
                                // Audio509780_ShowTrackInfoRunnable for the item.
                                fileLoader.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio509780_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other stored tracks are read from their URI by TrackInfoLoader.
                            TrackInfoLoader loader = new TrackInfoLoader(callback);
                            loadTask = loader;
                            loader.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing pending there is no info to get: the dialog goes with a toast.
                    if (handler != null) {
                        handler.post(new Audio509780_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu opens
     * showing the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                mi = sm.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                mi = sm.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound action from handleStoragePermission. A grant calls setAsSound
     * with the stored row position; a denial or an empty result, as when the request is
     * interrupted, does nothing. Pending state is cleared in every case, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_TRACK_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_TRACK_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_TRACK_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    /**
     * Returning from the background with an expandable playlist: the manager's status decides,
     * EXPANDED expanding again and SAVED loading the file with the same one-day age as onCreate;
     * other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdConsent.refresh();
            PlaylistStatus status = Audio509780_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The platform calls this when it keeps an instance across a configuration change; the flag
     * set here is cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, lookup and status state for onCreate to restore. The scroll offset is read
     * from the live dialog only while it shows; otherwise no TrackInfoScrollY is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services unless already bound or binding, registers the four
     * local receivers, and refreshes the controls, which may use a service reference left from an
     * earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev794332.app950522.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app950522.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app950522.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app950522.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            // Cache broadcasts: status change, downloaded, deleted and loaded; the receiver
            // redraws the list for each.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app950522.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            // Playlist manager results for loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes now in case a service reference survives from before; onServiceConnected
        // refreshes again when the bind completes.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync, unbinds
     * the services and unregisters the receivers. titleView and progressBar are dropped so they
     * are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio509780_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending, or one whose service disconnected, is let go as well.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        progressBar = null;
        // Collapses the refresh item's action view and clears any deferred expand.
        beginRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int titleTextColor) {
        // -1 means no swatch color: the controls bar keeps its background, but text and icon
        // colors are still applied.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev794332.app950522.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app950522.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the field while
     * keeping the stored shuffle and repeat modes, is handed to the service through
     * syncServicePlaylist, and redraws the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist;

            String action = intent.getAction();
            if ("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist;
                // Decided before the field is replaced, because it compares the service's playlist
                // with the old one; a service with no playlist counts as playing this one.
                playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio509780.this.playlist)));
                RepeatMode prevRepeatMode = getRepeatMode();
                ShuffleMode prevShuffleMode = getShuffleMode();
                playlist = Audio509780_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio509780.this.playlist = playlist;
                    // The stored modes override whatever the loaded playlist carried.
                    Audio509780.this.playlist.repeatMode = prevRepeatMode;
                    Audio509780.this.playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(Audio509780.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded playlist is written back through the manager; the expanded
                    // branch does not save here, as expandPlaylist asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(Audio509780.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is expanded from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist;
                playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio509780.this.playlist)));
                RepeatMode prevRepeatMode = getRepeatMode();
                ShuffleMode prevShuffleMode = getShuffleMode();
                playlist = Audio509780_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio509780.this.playlist = playlist;
                    Audio509780.this.playlist.repeatMode = prevRepeatMode;
                    Audio509780.this.playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(Audio509780.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(Audio509780.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Collapses the refresh action view whether or not a playlist came back.
                beginRefreshSpinner();
            }
            else if ("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other text. Only ERROR_EXPANDING changes
                    // the screen, collapsing the refresh action view.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            beginRefreshSpinner();
                            break;
                        case ERROR_SAVING:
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
            // A change in the cache shows in the rows, and a loaded cache is checked against the
            // files.
            if ("com.mivorio.dev794332.app950522.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but only while the service plays this
     * playlist; broadcasts arriving while another playlist plays are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app950522.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
                // STATE must name a PlayerState constant. Preparing shows the pause button and
                // zeroes the position; Stopped clears progress and the title; Playing refreshes
                // everything, which restarts the one-second poller once the service is prepared;
                // Paused shows play and blinks the time.
                switch (PlayerState.valueOf(playerStateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows reflect playback state, so the list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev794332.app950522.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app950522.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev794332.app950522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR broadcasts reach this branch with effect, putting their message in the
            // title; TRACK_CHANGED is received but changes nothing.
            if (!"com.mivorio.dev794332.app950522.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev794332.app950522.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Uses the device state to show the status of cached and downloaded files.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's fields from its
         * background thread.
         */
        Audio509780 activity;

        /**
         * Brings cache records in line with the files on disk and with playback; it does nothing
         * without a playlist and a cache service. Downloaded records whose file is gone, or any
         * downloaded record while preloading is off, lose the flag, and DOWNLOADED status without
         * the flag becomes downloaded or NONE. With a service reference it also starts queued
         * downloads when the cell network is allowed and sets the playing row's status. It returns
         * whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] parameters) {
            Playlist list = activity.playlist;
            boolean updatePlaylist = false;
            boolean preloadEnabled;
            boolean useCellNetwork;

            if (list != null && activity.cacheService != null) {
                preloadEnabled = NetworkChecker.isPreloadEnabled();
                useCellNetwork = NetworkChecker.canUseCellNetwork();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is used as the current item,
                    // and the later match checks also require playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean match = item.isSameTrack(currentItem);
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // For example, with preloading disabled a downloaded record loses
                                // its flag even if the file exists.
                                if (!(preloadEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    updatePlaylist = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (preloadEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                                updatePlaylist = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued downloads start only when the cell network may be used and
                            // the item is downloadable and not live; a row left PLAYING or
                            // STREAMING that is not the service's current track becomes STOPPED.
                            if (useCellNetwork && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!playingThisPlaylist || !match)) {
                                activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                updatePlaylist = true;
                            }
                        }
                        // The service's current row gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; in any other state it is skipped without marking a
                        // change.
                        if (playingThisPlaylist && match) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                            }
                            updatePlaylist = true;
                        }
                    }
                } else {
                    // Without a playback service reference only the disk check runs; playback
                    // statuses are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (preloadEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (preloadEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            updatePlaylist = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // The cache service isn't available.
            }

            // The raw AsyncTask returns Object, so the flag is boxed.
            Boolean result = new Boolean(updatePlaylist);
            return result;
        }

        /**
         * Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updatePlaylist = (Boolean)result;
            if (!isCancelled() && updatePlaylist && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Formats a title with optional details. For example, title "Song", artist "Band" and year "Y"
     * with no album give "Song (Band, Y)". When the item has a URL, a space and the URL follow.
     * With no title, only the URL is used. Any text is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Inside the parentheses the order is album, artist, year, comma-separated: album
                // "A" with year "Y" gives "Song (A, Y)", and all three give "Song (A, Band, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    titleText += " (";
                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            titleText += artist;
                            if (hasYear) {
                                titleText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                titleText += year;
                            }
                        }
                    }
                    titleText += ")";
                }
                nowPlayingText = titleText;
                boolean hasUrl = item.hasUrl();
                if (hasUrl) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // With no title the URL alone is the text, and an item with neither yields an
                // empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Empty text is returned unwrapped so callers can substitute their own fallback.
        if (nowPlayingText.length() > 0) nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Pause shows only when the caller reports playing and the service plays this playlist;
     * otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One sync runs at a time; onStop cancels it.
     */
    private void startCacheSync() {
        // A task still pending or running blocks a new one, while a finished one is replaced;
        // nothing starts without the cache service.
        if (cacheService != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Resolves the cache name through the service and checks that the file exists; a null or empty
     * name, or no cache service, counts as absent. The sync task calls it from its background
     * thread.
     */
    private boolean isCachedFileOnDisk(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadUrl; while lastBadUrl is null any non-null
     * URL counts as new.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Ends a lookup and shows its result. The loading state is cleared at once, and the dialog
     * work is posted to the handler so it runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final PlaylistTrack listenerInfo) {
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(DIALOG_PROGRESS);

                    String trackInfo = "";
                    if (listenerInfo != null) {
                        if (listenerInfo != PlaylistTrack.empty()) {
                            trackInfoTitle = audioItem.title;
                            String nl = System.getProperty("line.separator");
                            // A non-empty listener title follows after a blank line: title "Radio"
                            // with listener title "Live set" gives "Radio", two line separators,
                            // then "Live set".
                            if (listenerInfo.getTitle().length() > 0) {
                                trackInfoTitle += nl + nl + listenerInfo.getTitle();
                            }
                            // A non-zero status selects the online status text. The listener
                            // lines are joined with the platform line separator.
                            int status = listenerInfo.status;
                            trackInfo = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, listenerInfo.currentListeners, listenerInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, listenerInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, listenerInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, listenerInfo.bitrate);
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Listener details fill their own section; artist, album and year are blanked
                    // so onPrepareDialog hides those rows, and the description comes from the
                    // item.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity's own getPreferences file, which savePlaybackState and refreshPlaylistView use for
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app950522.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SHUFFLE takes the active color; SEQUENTIAL restores the default icon with the inactive
     * color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        int color;
        ImageButton ibv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibv != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ibv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    ibv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ibv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color; ONE_TRACK switches to the single-track icon
     * and ALL_TRACKS keeps the plain icon, both ending in the active color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        int color;
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, persists its name
     * synchronously with commit for getRepeatMode to read back, and shows a toast when a message
     * is given.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is applied.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist dstPlaylist = null;
        if (audioService != null) {
            dstPlaylist = audioService.getPlaylist();
        }
        // The service's playlist takes the mode too; it is reshuffled only when containsTracksOf
        // says it does not hold this playlist's tracks.
        if (dstPlaylist != null) {
            dstPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean setCopy = true;
                if (playlist != null) {
                    if (dstPlaylist.containsTracksOf(playlist)) {
                        setCopy = false;
                    }
                }
                if (setCopy) {
                    dstPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row (-1 when none is fully visible, which becomes 0), plus
     * the playlist's player state name and current index, in the activity's own preferences;
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == -1) {
                topItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okCallback).setNegativeButton(android.R.string.cancel, okCallback).setOnCancelListener(cancelListener).create().show();
    }

    // Call this only for API 23 and above.
    private void requestWriteSettingsPermission(final int action, final int trackType) {
        // The pending action is stored before asking, because the answer arrives later in
        // onActivityResult.
        permissionRequestCode = action;
        permissionTrackType = trackType;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this app's package; the
                        // result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
                        // Cancel or dismissing drops the pending action.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app950522"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its current track selected. If the
     * service's playlist neither matches the playlist field nor is the same playlist as the new
     * one, the method returns and the service keeps its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the currently playing track selected in the new playlist.
                    int index = current.getCurrentIndex();
                    // If the service's list index no longer points at the service's current item,
                    // the new list is searched by item and then by URI; for example an item whose
                    // URI sits at position 5 of the new list makes 5 the current index, while -1
                    // leaves the index alone.
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the new playlist reports the same state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets a row as ringtone, notification or alarm sound by starting SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type. External storage must be mounted,
     * the row must exist and not be live, and a ringtone needs telephony; each failure shows a
     * toast instead.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app950522.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev794332.app950522.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app950522.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; a missing view is ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes position the current index and, when the adapter has that row and the service
     * reference is set, hands over the playlist and sends a play intent with the index.
     */
    private void playTrack(int position) {
        // The index changes even without a service, so a later play button press starts from this
        // row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.getItem(position) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev794332.app950522.extra.TRACK_INDEX", position);
            // Sent through startService, so playback keeps running after the activity unbinds.
            startService(playIntent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // A service reference without a live connection is rebound with the same intent;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name for a RingtoneManager type; any other type throws IllegalArgumentException, and
     * callers in this file pass only the three handled types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the receivers'
     * checks see the newest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts an expansion: a fresh playlist with the same key, id and stored modes becomes the
     * manager's current playlist, then the EXPAND request carries the four resource array ids, the
     * file name and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio509780_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio509780/playlist_950522_794332_509780";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio509780_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509780_track_files);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509780_track_titles);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509780_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509780_track_types);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", "Audio509780_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Expands the refresh item's action view while the expansion runs; the EXPANDED and
        // ERROR_EXPANDING broadcasts and onStop collapse it.
        endRefreshSpinner();
    }

    /**
     * Shows the playlist in the list, restores the saved scroll row, and plays any pending
     * auto-play track once the service reference is set.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as row click and context menu
        // listener; later calls swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509780));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service reference the pending track stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||: the track plays when the service is stopped, or when it is
                // paused on another playlist; paused on this playlist, or playing anything, it is
                // left alone. Either way autoPlayTrack is consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws for a stored name that is not a
     * RepeatMode constant. The playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True only when the service is set, a playlist exists and isSamePlaylist matches it with the
     * service's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Treats the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it also counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneCapable = false;
            }
        }
        return phoneCapable;
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // If the refresh item isn't available yet, the change is deferred until the options menu is created.
    private void endRefreshSpinner() {
        // With the item present it expands the action view at once and clears the deferred flag.
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Zeroes the seek bar and the current time label, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh item's action view and cancels any deferred expand, so a later
     * onCreateOptionsMenu does not expand it again.
     */
    private void beginRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service, looking up the seek bar on every call. While the
     * service plays this playlist it enables the bar, fills duration, position, times and title,
     * restarts polling while playing and attaches a seek listener; otherwise it disables the bar,
     * zeroes both times, shows no_track and redraws the rows.
     */
    private void updateNowPlayingUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is set or
                    // it shows no_track, so any other title already on screen stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while
                // this playlist plays; the time label follows the drag.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the current playlist with the manager and asks it to save to the playlist file;
     * completion arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.action.SAVE", null, this, Audio509780_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", "Audio509780_playlist.json");
        Audio509780_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blink timer and forces the time visible, since a tick may have left it hidden;
     * nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets both indicator icons from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The parameter shadows the toolbarColor field. -1 takes the text color of the toolbar theme
     * as the active color when the theme attribute resolves; any other value is used as is.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                activeIconColor = toolbarColor;
            }
        } else {
            activeIconColor = toolbarColor;
        }

        // The inactive color derives from the active one through the toolbar theme, or equals it
        // when the attribute does not resolve.
        inactiveIconColor = activeIconColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, attr), activeIconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeIconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive color; updateShuffleIndicator and updateRepeatIndicator
        // recolor them for the current modes.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeIconColor);
        }
    }

    /**
     * One toast is reused, so a new message replaces the text of the previous one instead of
     * creating another toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
