/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads and stored progress. onStart binds both
 * services and registers four local broadcast receivers, and onStop releases every one of them.
 * The playlist is built straight from resource arrays or, when expandable, is loaded, expanded and
 * saved by Audio509779_PlaylistManager, whose broadcasts replace the shown playlist and hand it to
 * the service. Taps, context menu entries and options send action intents to the services, and
 * service broadcasts update the seek bar, times, title and play/pause buttons.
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

public class Audio509779 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Background color from the toolbar palette; onToolbarSwatchReady stores it and paints the
     * music_controls layout with it.
     */
    private int toolbarColor;

    /**
     * String resource of the app title, used in share text when nothing else describes the track;
     * -1 until onCreate resolves it through AppInfo.
     */
    int titleResId = -1;
    /**
     * Sound-type code of the permission flow in progress: 1 for ringtone, 2 for notification, 3
     * for alarm, and -1 when no flow runs. It doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private int requestCode = -1;
    /**
     * Playlist position of the track waiting on a permission answer, -1 when none. It is cleared
     * together with requestCode on every refusal, cancel and completion.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheManager cacheManager;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while cacheConnection is bound. onStart binds only when it is false, and onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;

    /**
     * True when the track resources call for expansion through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it survives
     * recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu. It is null before the menu exists and when the menu has
     * no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Set when an expansion starts before refreshItem exists, so onCreateOptionsMenu can start the
     * animation later; it is saved and restored across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown in the list. When the service already holds the same playlist,
     * onServiceConnected swaps this reference for the service's instance, so both work on one
     * object.
     */
    private Playlist playlist;
    /**
     * Bound player, set in onServiceConnected. Many paths check it for null because taps and
     * broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Bound cache service; several menu actions fall back to explicit intents when it is null.
     */
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTitle. It is kept even when the title view is missing, so it can be
     * saved, restored and compared with the no_track string.
     */
    private String statusText;
    /**
     * One toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls and for an active shuffle or repeat indicator.
     * applyToolbarColors sets it from the palette color or, failing that, the toolbar theme.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators that are off.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call
     * already made, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags decide which sound and share entries onCreateContextMenu adds and which of
     * those groups onContextItemSelected acts on.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * When true the share action sits in the toolbar; when false the share entry is removed from
     * the menu.
     */
    private boolean showShareAction = true;
    /**
     * Background sync between cache records and storage. startCacheSync starts a new one only when
     * none is running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the pause blink, read and flipped by the blink runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Track to play from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshAdapter and onServiceConnected first has both a playlist and a service consumes it.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * When set, track 0 is played once the playlist and the service are both present; onCreate
     * clears it.
     */
    private boolean autoPlayPending;

    /**
     * Content view of track info dialog 2. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Track info dialog state, kept in fields so onSaveInstanceState can store it and onCreate can
     * rebuild the dialog after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is loading while progress dialog 3 is up. It is saved as a parcelable, so a
     * recreated screen can resume the lookup.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info loader, cancelled when dialog 3 is cancelled or the screen is destroyed.
     */
    AsyncTask infoTask;

    /**
     * Uri of a live stream whose info lookup failed; isNotLastBad compares against it. Because it
     * is volatile, a write from another thread becomes visible to the UI thread.
     */
    volatile String lastBadHtml;

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time view has been looked up do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first tick hides the label and the next one shows it,
                // so the label alternates on each tick. stopBlinking shows the label but leaves
                // this flag as it is.
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509779_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backGroundColor, int foreGroundColor) {
        // -1 means the palette gave no color. The background then stays as it is, while the
        // foreground is passed on anyway, because applyToolbarColors falls back to the theme for
        // -1.
        if (backGroundColor != -1) {
            toolbarColor = backGroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foreGroundColor);
    }

    /**
     * Empty and without a call to super, so any superclass handling of this hint is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void applyToolbarColors(int foreGroundColor) {
        // Save the active color for other uses.
        if (foreGroundColor != -1) {
            activeColor = foreGroundColor;
        } else {
            // Without a palette color, the text color of the toolbar theme is used. When the theme
            // attribute does not resolve (0), activeColor keeps its current value.
            int toolbarThemeHolder = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeHolder != 0) {
                int toolBarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeHolder));
                activeColor = toolBarTextColor;
            }
        }

        // The standard active color (activeColor) is used for the controls while the "inactive" color is used
        // for the shuffle and repeat indicators on the right.
        inactiveColor = activeColor;
        // The indicator color is derived from activeColor through the toolbar theme. Without that
        // theme it equals activeColor, so indicators that are off look the same as ones that are
        // on.
        int toolbarThemeHolder = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeHolder != 0) {
            int indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeHolder), activeColor);
            inactiveColor = indicatorColor;
        }

        // Each view is looked up and tinted only if present, so a layout that lacks some controls
        // still works.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        // audio_main must contain R.id.recycler, because onCreate uses it without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the uri is non-null and differs from lastBadHtml. Example: with lastBadHtml
     * "x", a stream whose uri is "x" gives false, and its info dialog opens without a new lookup.
     */
    private boolean isNotLastBad(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    private void fillTrackInfo(AudioItem item, PlaylistTrack info) {
        String shoutcast;
        // PlaylistTrack.empty() is compared by identity, so only that exact instance counts as
        // having no stream data.
        if (info != null && info != PlaylistTrack.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Song" give "Radio", two line
            // separators, then "Song". An empty stream title leaves just "Radio".
            trackInfoTitle = info.getTitle().length() > 0 ? item.title + separator + separator + info.getTitle() : item.title;
            // Five status lines are joined with the line separator: online or offline depending on
            // whether status is nonzero, then current and unique listeners, peak, maximum and
            // bitrate.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                        getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on every fill, so values from an earlier track never
        // reach the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final PlaylistTrack info) {
        // Cleared first, so the cancel listener of dialog 3 finds no task and does not cancel the
        // loader that just finished.
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            // Posted to the handler so the dialogs change on the UI thread even when a loader
            // reports from another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded before the info dialog opens, and
                    // trackInfoScrollY is reset so new info starts at the top.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    private void setTotalTime(String text) {
        // Looks the label up once and caches it; setCurrentTime works the same way.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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

    private String getSoundTypeName(int type) {
        int resId;
        // Accepts the RingtoneManager types TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
        // TYPE_ALARM (4). Any other value throws IllegalArgumentException, so callers must pass
        // one of those constants and not the request codes 1 to 3.
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". Artist "B" alone gives
     * "Song (B)". A remote item gets a space and its uri appended, and an item without a title
     * shows only its uri. Any text goes through R.string.listening_to; with none it stays empty.
     */
    private String formatTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackTitle += artist;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                title = trackTitle;
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so the answer is true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored before the dialog opens, so onActivityResult can resume the flow once the system
        // settings screen returns.
        this.requestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user lets this package write
                                // settings; request code 50 brings the return to onActivityResult.
                                Intent manageIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.mivorio.dev794332.app950522"));
                                startActivityForResult(manageIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio509779.this.requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio509779.this.requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;

        // Telephony counts as present unless the manager reports PHONE_TYPE_NONE; a missing
        // manager also counts as present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen. It returns no grant result, so the permission is
        // checked again. If it was granted, the saved code and track continue to the storage step;
        // otherwise the pending state is dropped.
        if (requestCode == 50) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (this.requestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(this.requestCode, pendingTrackIndex);
                }
            } else {
                this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestStoragePermission(int code, int trackIndex) {
        // There are three outcomes. With storage permission the sound is set at once and the
        // pending state is cleared. Without it, a rationale dialog or the system prompt asks, and
        // onRequestPermissionsResult finishes the job.
        requestCode = code;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field requestCode, which still holds code while
                                        // the dialog is open.
                                        ActivityCompat.requestPermissions(Audio509779.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        requestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        } else {
            // Example: code 2 with track 5 sets track 5 as the notification sound. Codes other
            // than 1 to 3 do nothing but still clear the pending state.
            switch (code) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            requestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Finishes a storage request with the track saved in pendingTrackIndex. An empty
        // grantResults array, as after a cancelled prompt, sets nothing. The pending state is
        // cleared for every request code, including those passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.requestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in this order: mounted external storage, a playlist, a valid index, a
        // non-live item, and telephony when a ringtone is asked for. Each failure ends with a
        // toast. On success the item, the playlist folder and the type go to SetRingtoneService,
        // whose result broadcasts reach SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev794332.app950522.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev794332.app950522.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev794332.app950522.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // soundType must be a RingtoneManager type here, since getSoundTypeName throws for
            // anything else.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Turning shuffle on changes only the tint; turning it off also resets the icon to the
            // plain shuffle drawable.
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The screen's playlist is reordered when shuffling turns on. The service's playlist also
        // takes the mode, but it is shuffled only when it does not already contain this playlist's
        // tracks, or when there is no screen playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playingPlaylist.containsTracksOf(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes synchronously
        // before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options menu calls pass null and stay silent; the toolbar indicator passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Repeat one uses the repeat-one icon. Repeat all and off share the repeat icon and
            // differ only in tint.
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service first, then to the screen's playlist, then to the indicator
        // and to REPEAT_MODE in preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the shown playlist to the service and asks it to play from the playlist's
            // current index, or from 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev794332.app950522.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves the track. Otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, starting from the persisted
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids carry the row position, which
        // onContextItemSelected reads back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // AudioListAdapter adds further entries, given the position, the playlist and both
            // services.
            AudioListAdapter.addTrackActions(menu, position, playlist, audioService, cacheService);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track positions set in onCreateContextMenu. -1 means the item carries
        // no position.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info shows progress dialog 3, whose onPrepareDialog starts the loader for
        // gettingTrackInfo.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLive();
                    gettingTrackInfo = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        // Cases that break fall through to the final return true, so they count as handled even
        // when nothing was done. Only itemId -1 and unlisted groups go to super.
        switch (groupId) {
            case 1:
                if (allowRingtone) {
                    // Without write-settings permission the flow first visits the system settings
                    // screen; either way it ends in requestStoragePermission.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Share text comes from formatTitle and falls back to the app title
                            // when that is empty.
                            String title = formatTitle(selected);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getTitle(this, titleResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        // Download, then play. The PLAY intent carries the track index, the
                        // playlist id, the manager's action prefix, the title and a PendingIntent
                        // for the manager's load intent. Fresh codes from RequestCodes.next keep
                        // these PendingIntents from matching earlier ones built from equal
                        // intents.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev794332.app950522.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev794332.app950522.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio509779_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev794332.app950522.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio509779_PlaylistManager.createLoadIntent(this, "Audio509779_playlist.json");
                        playIntent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        // With a bound cache service the download starts directly. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app950522.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Download without playing; live and non-downloadable tracks are skipped.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev794332.app950522.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service and has no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the track at the row position.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Restart: the playing track is sought to 0 and its stored progress is reset. Any
                // other track only has its stored progress reset, which needs the cache service.
                // Rows are redrawn after any change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // The cached file is deleted through the bound service or, without it,
                        // through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCached(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev794332.app950522.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts registered in onStart go through this manager.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509779_activity_title);

        // The controls stub is inflated here. -1 equals View.NO_ID, so the inflated root keeps the
        // id from its own layout.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(-1);
            View view = v.inflate();
            if (view == null) {
                v.setVisibility(View.GONE);
            }
        }
        // Buttons are cached and wired to onClick; later lookups reuse these fields.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the recycler that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleResId == -1) {
            titleResId = AppInfo.getTitleResId(this);
        }

        boolean showingTrack = false;
        // A non-null gettingTrackInfo means a lookup was running, which counts as showing track
        // info when the staleness value below is chosen.
        if (savedInstanceState != null) {
            showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrack;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown right away.
            if (statusText != null) {
                setTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen has played the launch's track already.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is idle, the playlist source is chosen now. An expandable playlist is
        // loaded from its file with a maximum age of 86,400,000 ms (24 hours), or 0 when track
        // info is showing or loading. Otherwise the playlist is built straight from the resource
        // arrays and shown.
        if (!Audio509779_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509779_track_types, R.array.Audio509779_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(!showingTrackInfo && !showingTrack ? 86400000L : 0L);
            } else {
                // Built from four parallel resource arrays with the persisted modes; its id is
                // this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio509779/playlist_950522_794332_509779";
                Playlist.PlaylistExpander expanderResult = expander.fromResources(this,
                        R.array.Audio509779_track_files,
                        R.array.Audio509779_track_titles,
                        R.array.Audio509779_track_descriptions,
                        R.array.Audio509779_track_types);

                expanderResult.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanderResult.shuffleMode = getShuffleMode();
                expanderResult.repeatMode = getRepeatMode();
                expanderResult.id = getClass().getName();

                playlist = expanderResult.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start only sets the flags, and an expansion in
            // progress shows the refresh animation. The result arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509779_track_types, R.array.Audio509779_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio509779_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdConsent.loadBanner(this, contentAdLayout);

        WindowManager winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes the controls take their colors from the toolbar theme until a palette arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while it loads; both are managed
        // dialogs opened with showDialog.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed, so it is not restored
                                // after recreation.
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

            case 3:
                Dialog progressDialog = new ProgressDialog(this);
                ((ProgressDialog)progressDialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)progressDialog).setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the loader and removes the dialog, so the next
                        // showDialog(3) builds it again and runs onPrepareDialog with the new
                        // item.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into the same layout that onCreate used.
        AdConsent.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled with interruption allowed; the service binding itself is
        // released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didIt = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                // With a prepared service, the share text is the now-playing text (unless it
                // equals no_track) plus the current item's uri. Otherwise it is formatTitle of the
                // playlist's current item. Example: now playing "Song" with uri "u" gives
                // listening_to of "Song", then a space and "u".
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatTitle(playlist.getCurrentItem());
                }

                // With no text at all, the share names the app through listening_to.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getTitle(this, titleResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);

                didIt = true;
            }
            break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the playlist.
                savePosition();
                expandPlaylist();

                didIt = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didIt = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                didIt = true;
                break;

            // Shuffle entries leave didIt false, so super still sees the item and its answer is
            // returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; without one the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didIt = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didIt = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didIt = true;
                }
                break;

            default:
                break;
        }

        if (!didIt) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the toolbar with its icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item should be present only if we need to expand the playlist from the XML data.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now that refreshItem is set.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls a superclass overload that takes the inflater and false, not the plain menu hook.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Submenu check marks follow the persisted modes, not the playlist's fields.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subItem = submenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subId = R.id.repeat_mode_off;
                // Off is the default, so any mode not listed checks repeat_mode_off.
                switch (repeatMode) {
                    default:
                        break;

                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = submenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause records the list position and the player state; refreshAdapter restores the
        // position.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown with its heading and divider only when its text is non-empty,
            // and is hidden entirely otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                View heading = null;
                View line = null;
                TextView textViewChild = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textViewChild = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setText(trackInfoArtist);
                        textViewChild.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textViewChild = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setText(trackInfoAlbum);
                        textViewChild.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textViewChild = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setText(trackInfoYear);
                        textViewChild.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textViewChild = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setText(trackInfoShoutcast);
                        textViewChild.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textViewChild = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setText(trackInfoDescription);
                        textViewChild.setVisibility(View.VISIBLE);

                        // The saved scroll position is applied only when a description is shown.
                        // It is posted, so it runs after this preparation has finished and not at
                        // once.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textViewChild != null) {
                        textViewChild.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams go to the URL loader unless their uri failed before. Other items use
            // the asset file loader or the generic loader, each given a callback built with this
            // screen and the item.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream URL that already failed to parse is shown without looking up its metadata again.
                    if (isNotLastBad(item.uri)) {
                        gettingTrackInfo = item;
                        TrackInfoUrlLoader urlLoader = new TrackInfoUrlLoader(new Audio509779_TrackInfoResultListener(this, item));
                        infoTask = urlLoader;
                        urlLoader.execute(item.uri);
                    } else {
                        showTrackInfo(item, PlaylistTrack.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    TrackInfoCallback infoTasks = new Audio509779_TrackInfoLoadedCallback(this, item);

                    // The asset path is the playlist folder, a slash and the uri. For example,
                    // folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A dialog restored
                    // before the playlist is loaded again has no folder.
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        TrackInfoFileLoader fileLoader = new TrackInfoFileLoader(infoTasks);
                        infoTask = fileLoader;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException for a missing asset. The loader state is
                            // then cleared and an Audio509779_ShowTrackInfoRunnable is posted
                            // instead.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            fileLoader.execute(afd);
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio509779_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        TrackInfoLoader loader = new TrackInfoLoader(infoTasks);
                        infoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else {
                // With no item selected there is no info to get: dialog 3 goes with a toast.
                if (handler != null) {
                    handler.post(new Audio509779_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text and reused.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file for the modes, separate from the activity's own preferences that
        // hold the list position.
        return getSharedPreferences("com.mivorio.dev794332.app950522.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant. It never returns null, so the playlist and the service are consulted only
            // when no preferences object exists.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rules as getRepeatMode, with SEQUENTIAL as the default when PLAYLIST_MODE is
            // unset.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, returned when no row is fully
            // visible, becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Player state and current track go into the same commit as the row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only receives the new playlist, so the
        // recycler keeps the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509779));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row that savePosition stored, or 0 if none was stored.
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay runs when the service is stopped, or when it is paused on another playlist.
            // Example: AutoPlayTrack 3 while the service plays another playlist plays nothing, and
            // the request is still cleared.
            if (pendingAutoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(pendingAutoPlayTrack);
                } else if (audioService.isPaused() && !playingCurrent) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playingCurrent) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the method returns here and autoPlayPending is left
                // untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable playlist, an EXPANDED status runs the expansion again, and
        // a SAVED status reloads the file with a maximum age of 86,400,000 ms.
        if (playlistExpandable) {
            AdConsent.refresh();
            PlaylistStatus status = Audio509779_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);

        // Each key matches a read in onCreate.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the open dialog, so the restored dialog opens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; serviceBinding blocks a second bind before onServiceConnected
        // runs. The START action is sent with player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev794332.app950522.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheConnection runs the cache setup and starts the sync once it connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null. onStop unregisters them and sets
        // them back to null, so each start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950522.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950522.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950522.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950522.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950522.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950522.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app950522.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950522.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the no-track state until the service connects, or the service's state if it is
        // already bound.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio509779_PlaylistManager.isSavingOrExpanding(this)) {
            saveCurrentPlaylist();
        }

        // A running sync is cancelled; its loops check isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset only here, together with serviceBound. A bind still pending, or
        // one whose service disconnected, is let go as well.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so setTitle and updateControls look them up again. A null
        // seekBar also keeps positionUpdater from rescheduling.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // binder.service.get() supplies the service; with a null result the null checks below
            // skip the playlist setup.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            updateControls();

            // A paused player on this playlist resumes the blinking time label.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // If the playlist has already loaded, make sure the data is now sync'd up to the player.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with an empty playlist receives ours. A service with the same playlist
                // keeps its own instance, which replaces ours in the screen and the adapter. A
                // different playlist is left playing untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An autoplay request that was waiting for the service is served now.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // Both file calls happen before the first sync starts.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio509779_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item, the request is remembered in refreshAnimating for
        // onCreateOptionsMenu. With it, the action view is expanded and the flag ends false.
        boolean start = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }

        refreshAnimating = start;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view and drops any remembered request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            // Stops only once the time view is known, then makes the view visible so the label is
            // not left hidden after a pause.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetPosition() {
        // Zeroes the seek bar and shows 0:00 in the current time label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One sync runs at a time; onStop cancels it.
     */
    private void startCacheSync() {
        // A finished AsyncTask cannot run again, so a new task is created. Each task receives this
        // screen in its activity field before execute.
        if (cacheService != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or without a name; otherwise the cache service gives the
        // path and the file system decides.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    // Hands the given playlist to the service, carrying over the service's current track and state when they match.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Without a service playlist, the new playlist is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the screen's, which callers have just set
                // to newPlaylist, the new list must be the same playlist or nothing is handed
                // over. The current track is then carried across.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the track now playing.
                    // Otherwise the current item is searched in the new list by item, then by uri.
                    // Example: an item with uri u at index 5 of the old list and index 7 of the
                    // new list gives 7 through indexOf.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied unless the hand-over was abandoned above.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrack(int index) {
        // The index is set before the lookup. The row comes from the adapter, so an index outside
        // it gives no item and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                // The service receives the current playlist and a PLAY intent for this index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app950522.extra.TRACK_INDEX", index);
                startService(intent);

                // titleView is dropped so the next setTitle looks it up again.
                titleView = null;
                // If the binding was lost, it is made again with the same intent; otherwise the
                // controls refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateControls() {
        // The seek bar is looked up again on every call; without it nothing here runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this screen's playlist. Any other case
            // shows the reset no-track state.
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar's range equals the service duration, and TimeFormat renders the
                    // same values for the labels. A value of -1 from the service shows 0:00.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when no title view is cached, when no
                    // status exists, or when the status is no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTitle(title);
                    }

                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        String currentText = TimeFormat.format(currentTime);
                        setCurrentTime(currentText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        String totalText = TimeFormat.format(totalTime);
                        setTotalTime(totalText);
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, positionUpdater takes over the seek bar one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the label follows the
                        // drag in both cases.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String currentText = TimeFormat.format(progress);
                            setCurrentTime(currentText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this screen's playlist, so playback of another playlist shows
        // the play button.
        playing = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and label from the service, then reposts itself every 1000 ms
            // while playing. It stops when playback stops, when onStop drops the seek bar, or when
            // the service is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        String currentText = TimeFormat.format(currentTime);
                        setCurrentTime(currentText);
                    } else {
                        // A -1 position shows 0:00 in the label.
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    private void loadPlaylistFile(long maxStaleness) {
        // Asks the manager to load Audio509779_playlist.json; maxStaleness is passed as the
        // maximum age in milliseconds.
        Intent intent = new Intent("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.action.LOAD",
                null, this, Audio509779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", "Audio509779_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleness);
        startService(intent);
    }

    // Asks the playlist manager to expand the playlist from the track resource arrays and save it afterwards.
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio509779_PlaylistManager.class);
        // The expander carries the key, the automatic expand mode, the persisted modes and the
        // class name as id. Its built playlist goes into the manager before the EXPAND intent,
        // which names the four track arrays and asks for a save afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio509779/playlist_950522_794332_509779";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist expanderPlaylist = expander.build();
        Audio509779_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509779_track_files);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509779_track_titles);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509779_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509779_track_types);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", "Audio509779_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh animation starts here and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void saveCurrentPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.action.SAVE",
                null, this, Audio509779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", "Audio509779_playlist.json");
        // The playlist is placed in the manager before the SAVE intent is sent.
        Audio509779_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        } else {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handToService is decided against the old playlist before it is replaced. It is
                // true when the service has no playlist or the same one.
                boolean handToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist takes the persisted modes, is synced with the service, shown
                // and saved back, then handed over if allowed.
                Playlist loadedPlaylist = Audio509779_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    saveCurrentPlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isCurrentPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without the save and the control refresh. The
                // refresh animation stops even when no playlist came back.
                boolean handToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio509779_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING has an effect, which is to end the animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService; neither action changes anything on
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app950522.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev794332.app950522.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's playlist, which
            // also covers an unbound service.
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev794332.app950522.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    default:
                        break;

                    // Preparing shows the pause button at once and resets the position for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking time label; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app950522.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app950522.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentText = TimeFormat.format(position);
                    setCurrentTime(currentText);
                }
            } else if ("com.mivorio.dev794332.app950522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the player is stopped after a
                // real title blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitle(nowPlayingText);
            } else if ("com.mivorio.dev794332.app950522.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app950522.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String errorString = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTitle(errorString);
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

    // Brings the cache entries of the playlist in line with the files on storage and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background work reads the playlist and both
         * services from it directly.
         */
        Audio509779 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // When isPreloadEnabled is false, every tracked downloaded track of the playlist
                // loses its downloaded flag and DOWNLOADED statuses become NONE, since the file
                // checks require it.
                boolean storageReadable = NetworkChecker.isPreloadEnabled();
                boolean canDownload = NetworkChecker.canUseCellNetwork();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off the current playlist, isCurrentTrack is compared against
                    // AudioItem.empty(). The status block below also needs isCurrent, so no track
                    // is marked as playing.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when its file is gone. A DOWNLOADED
                                // status without the flag regains the flag if the file exists, and
                                // falls back to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // QUEUED entries resume only when the network allows it,
                                // and never for live or non-downloadable tracks.
                                if (canDownload && state == CacheItem.Status.QUEUED) {
                                    // Queued downloads restart only when canUseCellNetwork allows
                                    // it, and only for downloadable, non-live tracks.
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // While playing, the current track gets STREAMING or PLAYING depending
                            // on isStreaming; while paused it gets PAUSED. Other player states
                            // leave it as it is.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and statuses are left
                    // alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
