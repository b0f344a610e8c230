/*
 * Shows an audio playlist in a RecyclerView under a player bar, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * from resource arrays or, when expandable, loaded, expanded and saved by the
 * Audio509782_PlaylistManager service, which hands results back through its static loaded-playlist
 * slot and local broadcasts. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of it, so service updates reach the UI only between those
 * calls. Shuffle and repeat modes are kept in shared preferences and copied onto both the
 * activity's playlist and the service's. The row context menu offers track info, setting a track
 * as ringtone, notification or alarm sound behind write-settings and storage permissions, sharing,
 * and cache actions.
 */
package com.mivorio.dev794332.app950522;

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
 * Receives its own player-bar button clicks as well as the adapter's row clicks and context-menu
 * creation, so row taps and bar buttons both land in this class.
 */
public class Audio509782
  extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean ready = true;
  /**
   * Static, so every instance shares one checker; isParentReachable passes it this activity and
   * the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Null until playerConnection connects and set back to null only in onDestroy. Code running from
   * clicks and broadcasts therefore checks it first, or goes through isPlayingCurrentPlaylist,
   * which does the null check.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True while the cache binding is connected; onStart binds only when it is clear, and onStop
   * unbinds only when it is set.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The running cache reconciliation task, if any; startCacheRefresh replaces it only after it has
   * finished, and onStop cancels and drops it.
   */
  private CacheRefreshTask cacheTask;
  private View trackInfoView;
  /**
   * These track-info fields feed the info dialog in onPrepareDialog and are written to and read
   * back from the saved instance state, so an open dialog shows the same text after the activity
   * is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched while the progress dialog (id 3) is up; showTrackInfo and
   * cancelling that dialog clear it, and a non-null value is saved under GettingTrackInfo.
   */
  AudioItem pendingItem;
  /**
   * The loader task started by onPrepareDialog for dialog 3; it is cancelled when that dialog is
   * cancelled or the activity is destroyed.
   */
  AsyncTask currentTask;
  /**
   * isNewHtml compares a live item's uri with this value; an equal uri skips the URL loader and
   * opens the info dialog with empty station data. It is kept across recreation.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When set, onServiceConnected or refreshList plays track 0 once; onCreate clears it, and both
   * consumers clear it after use.
   */
  private boolean autoPlayPending;
  private boolean pausedForRetain;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * True when the refresh animation was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts it then. It survives recreation as StartProgressWhenActionReady.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
   * only, and onCreateOptionsMenu removes the item otherwise.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog (id 2) should be visible; its OK button and cancelling clear
   * it, and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own playlist, which can be a different object from the service's; when
   * isSamePlaylist says both are the same, the player bar reflects the service's state.
   */
  private Playlist playlist;
  private CacheManager cacheObserver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo.
   */
  int appStringId = -1;
  /**
   * Both are -1 when no sound-setting action is waiting. They carry the chosen action and row
   * across the permission dialogs and the write-settings screen, and the flows reset them to -1
   * when they finish or are refused.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for active controls; applyToolbarTheme sets it from the swatch foreground or from the
   * toolbar theme's text color.
   */
  private int accentColor = -536870913;
  /**
   * Tint for the inactive shuffle and repeat states, derived from accentColor by
   * ThemeUtils.getInactiveColor when a toolbar theme is set, otherwise equal to accentColor.
   */
  private int secondaryColor = -536870913;
  /**
   * serviceBound is set by onServiceConnected, serviceBinding whenever bindService is called for
   * the player. onStart binds only when both are false, and onStop unbinds when either is true and
   * then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Switches for the ringtone, notification, alarm and share context entries and the share action
   * item; onCreateContextMenu and onContextItemSelected both test them, so a disabled entry is
   * neither shown nor run.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Whether the next blink tick shows the current-time view; the blinker flips it on every tick.
   */
  private boolean statusVisible = false;
  /**
   * Created together with the activity on the UI thread, so runnables posted here from loader
   * callbacks do their dialog work on that thread.
   */
  private final Handler mainHandler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is read only on a
   * fresh start and played once by onServiceConnected or refreshList, whichever first finds both
   * the playlist and the service.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio509782.this.audioService = ((AudioService)((ServiceBinder)paramIBinder).service.get());
      Audio509782.this.serviceBound = true;
      Audio509782.this.updatePlaybackUi();
      // A paused service playing this playlist makes the current time blink at once.
      if ((Audio509782.this.audioService != null) && (Audio509782.this.isPlayingCurrentPlaylist()) && (Audio509782.this.audioService.getState() == AudioService.PlayerState.Paused))
        Audio509782.this.startBlinking();
      // Both the playlist and the service are needed here; if the playlist arrives later,
      // refreshList does the autoplay instead.
      if ((Audio509782.this.playlist != null) && (Audio509782.this.audioService != null))
      {
        Playlist localPlaylist = Audio509782.this.audioService.getPlaylist();
        // If the service already holds this same playlist, the activity takes the service's copy
        // so its current index and state match playback. A service holding a different non-empty
        // playlist is left alone and keeps playing; an empty or missing one receives ours.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio509782.this.playlist.isSamePlaylist(localPlaylist))
          {
            Audio509782.this.playlist = localPlaylist;
            Audio509782.this.audioService.startIndex = 0;
            Audio509782.this.audioService.setAutoResume(false);
            AudioListAdapter localAudioListAdapter = (AudioListAdapter)Audio509782.this.recyclerView.getAdapter();
            if (localAudioListAdapter != null)
              localAudioListAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          Audio509782.this.audioService.setPlaylist(Audio509782.this.playlist);
          Audio509782.this.audioService.startIndex = 0;
          Audio509782.this.audioService.setAutoResume(false);
        }
        // autoPlayTrack wins over autoPlayPending, and both are cleared so the launch's track
        // starts only once.
        if (Audio509782.this.autoPlayTrack >= 0)
        {
          Audio509782.this.playTrack(Audio509782.this.autoPlayTrack);
          Audio509782.this.autoPlayTrack = -1;
          Audio509782.this.autoPlayPending = false;
        }
        else if (Audio509782.this.autoPlayPending)
        {
          Audio509782.this.playTrack(0);
          Audio509782.this.autoPlayPending = false;
        }
      }
      Audio509782.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio509782.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio509782.this.cacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).service.get());
      Audio509782.this.cacheBound = true;
      Audio509782.this.cacheService.switchFile("audio_cache.dat");
      Audio509782.this.cacheService.preload("Audio509782_cache.dat");
      // The refresh is started only after cacheService is set, because startCacheRefresh does
      // nothing while it is null.
      Audio509782.this.startCacheRefresh();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio509782.this.cacheBound = false;
      Audio509782.this.cacheObserver = null;
    }
  };
  // Blinks the current time while playback is paused.
  private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio509782.this.currentTimeView != null)
      {
        TextView localTextView;
        int i;
        // VISIBLE is 0 and INVISIBLE is 4; INVISIBLE keeps the view's space, so the bar does not
        // shift while the time blinks. statusVisible starts false, so the first tick hides the
        // time.
        if (Audio509782.this.statusVisible)
        {
          localTextView = Audio509782.this.currentTimeView;
          i = 0;
        }
        else
        {
          localTextView = Audio509782.this.currentTimeView;
          i = 4;
        }
        localTextView.setVisibility(i);
        Audio509782.this.statusVisible = (!Audio509782.this.statusVisible);
      }
    }
  });
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Reads the position once a second while the service plays; the runnable reposts itself on
      // the seek bar, so the chain ends when playback stops and starts again when updatePlaybackUi
      // posts it.
      if (Audio509782.this.audioService != null)
      {
        if (Audio509782.this.seekBar != null)
        {
          int i = Audio509782.this.audioService.getCurrentPosition();
          // -1 means the service has no position; the bar gets -1, which SeekBar clamps to its
          // minimum of 0, and the time reads 0:00.
          if (i != -1)
          {
            Audio509782.this.seekBar.setProgress(i);
            Audio509782.this.setCurrentTimeText(TimeFormat.format(i));
          }
          else
          {
            Audio509782.this.seekBar.setProgress(i);
            Audio509782.this.setCurrentTimeText("0:00");
          }
          if (Audio509782.this.audioService.isPlaying())
            Audio509782.this.seekBar.postDelayed(Audio509782.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Example: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". With only an
   * album "B" it gives "Song (B)", and with only a year "Song (1999)". A track with a URL then
   * gets " " plus the URI appended. If the title is empty, the URI alone is used. With neither,
   * or a null item, the result is empty.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String withTags = title + " (";
          if (hasArtist)
          {
            withTags = withTags + artist;
            if (hasAlbum)
              withTags = withTags + ", " + album;
            if (hasYear)
              withTags = withTags + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              withTags = withTags + year;
          }
          else
          {
            withTags = withTags + album;
            if (hasYear)
              withTags = withTags + ", " + year;
          }
          title = withTags + ")";
        }
        if (item.hasUrl())
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        else
          text = title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    // A non-empty description is wrapped in the listening_to string. A null item, or one with
    // neither title nor uri, yields an empty string, which the share handlers replace with the app
    // title.
    return text.length() == 0 ? "" : getString(R.string.listening_to, text);
  }

  /**
   * Runs a sound-setting action for row trackIndex once external storage may be written. Request
   * codes 1, 2 and 3 become sound types 1, 2 and 4, which getSoundTypeName names ringtone,
   * notification sound and alarm sound. The request code is also the permission request code, so
   * onRequestPermissionsResult maps it the same way.
   */
  private void applyAudioAction(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // Without storage access the action waits for a permission result instead of running now.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the platform asks for a rationale, a confirm dialog explains first and only OK sends
      // the permission request; otherwise the request goes out directly. Either way the action
      // finishes later in onRequestPermissionsResult.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int which)
          {
            // Any other button than these two, or cancelling the dialog, drops the pending action.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Audio509782.this.pendingRequestCode = -1;
              Audio509782.this.pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio509782.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio509782.this.pendingRequestCode);
              return;
            default:
              Audio509782.this.pendingRequestCode = -1;
              Audio509782.this.pendingTrackIndex = -1;
              return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio509782.this.pendingRequestCode = -1;
            Audio509782.this.pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // With storage access already granted the action runs at once and the pending values are
    // cleared.
    switch (requestCode)
    {
    case 1:
      setItemAsSound(trackIndex, 1);
      break;
    case 2:
      setItemAsSound(trackIndex, 2);
      break;
    case 3:
      setItemAsSound(trackIndex, 4);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Starts the playlist manager's LOAD action for the saved JSON file, passing maxAgeMillis as the
   * age limit. PlaylistManagerReceiver takes PLAYLIST_LOADED by adopting the loaded playlist, and
   * PLAYLIST_NOT_LOADED by expanding the playlist from resources.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.action.LOAD", null, this, Audio509782_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", "Audio509782_playlist.json");
    intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the info-dialog fields from an item and optional station data; PlaylistTrack.empty()
   * counts as none. With station data and a song title, item "Radio" and song "Hits" give "Radio",
   * two line separators, then "Hits", and the station text lists status, listeners, peak, maximum
   * and bitrate on separate lines. Artist, album and year are emptied, so onPrepareDialog hides
   * those sections.
   */
  private void fillTrackInfo(AudioItem item, PlaylistTrack track)
  {
    String shoutcast;
    if ((track != null) && (track != PlaylistTrack.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = (track.getTitle().length() > 0 ? item.title + separator + separator + track.getTitle() : item.title);
      shoutcast = new StringBuilder()
        .append(getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)).append(separator)
        .append(getString(R.string.metadata_peak_listeners, track.peakListeners)).append(separator)
        .append(getString(R.string.metadata_max_listeners, track.maxListeners)).append(separator)
        .append(getString(R.string.metadata_bitrate, track.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Drops the loader task and pending item at once, then posts the dialog swap to mainHandler, so
   * callers need not be on the UI thread. There the progress dialog is removed, the fields are
   * filled, the scroll offset is reset to the top and the info dialog is shown.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final PlaylistTrack paramPlaylistTrack)
  {
    this.currentTask = null;
    this.pendingItem = null;
    if (this.mainHandler != null)
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio509782.this.removeDialog(3);
          Audio509782.this.fillTrackInfo(paramAudioItem, paramPlaylistTrack);
          Audio509782.this.trackInfoScrollY = 0;
          Audio509782.this.showingTrackInfo = true;
          Audio509782.this.showDialog(2);
          Audio509782.this.isNewHtml(paramAudioItem.uri);
        }
      });
  }

  /**
   * SEQUENTIAL shows the shuffle icon tinted secondaryColor; SHUFFLE keeps the current drawable
   * and tints it accentColor. Any other value is drawn like SEQUENTIAL.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode paramPlaylistMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int i;
      switch (paramPlaylistMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        i = this.secondaryColor;
        break;
      case SHUFFLE:
        i = this.accentColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's playlist and then to the service's, updates the icon and
   * stores the mode name under PLAYLIST_MODE for getShuffleMode. A non-empty message shows as a
   * toast; the options menu passes null for none.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramPlaylistMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramPlaylistMode;
      if (paramPlaylistMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist1;
    if (this.audioService != null)
      localPlaylist1 = this.audioService.getPlaylist();
    else
      localPlaylist1 = null;
    if (localPlaylist1 != null)
    {
      localPlaylist1.shuffleMode = paramPlaylistMode;
      // Choosing SHUFFLE also shuffles the service's playlist, unless it contains the tracks of
      // the activity's playlist, which was shuffled just above.
      if ((paramPlaylistMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist1.containsTracksOf(this.playlist) : true))
        localPlaylist1.shuffle();
    }
    updateShuffleIndicator(paramPlaylistMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramPlaylistMode.name());
        // commit writes synchronously, so the stored mode is in place before the toast shows and
        // before any later read.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * OFF shows the plain repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both ending up tinted accentColor by the last setColorFilter call.
   * Any other value is drawn like OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int i;
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        i = this.secondaryColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        i = this.accentColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        i = this.accentColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service and on the activity's playlist, updates the icon and stores the
   * mode name under REPEAT_MODE for getRepeatMode. The message is handled as in setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelling the dialog goes to the cancel listener
   * instead.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause;
    // The pause button shows only while this playlist is the one playing; otherwise play shows.
    // Exactly one of the two is visible.
    if ((playing) && (isPlayingCurrentPlaylist()))
      showPause = true;
    else
      showPause = false;
    // Each button is looked up once and kept; if the view is missing, that button is simply left
    // untouched.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  // One cache refresh runs at a time; onStop cancels it.
  private void startCacheRefresh()
  {
    // A task that is still pending or running blocks a new one; only a FINISHED task, or none, is
    // replaced.
    if ((this.cacheService != null) && ((this.cacheTask == null) || (this.cacheTask.getStatus() == AsyncTask.Status.FINISHED)))
    {
      this.cacheTask = new CacheRefreshTask();
      this.cacheTask.activity = this;
      this.cacheTask.execute();
    }
  }

  /**
   * True only for a non-empty name whose path, as the cache service resolves it, exists on disk;
   * without a bound cache service it is false.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getCachedPath(paramString)).exists());
  }

  /**
   * A null uri counts as not new. For a live item this decides between fetching station data and
   * showing the item with empty station data.
   */
  private boolean isNewHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * First stage of a sound action when the app may not write system settings. A confirm dialog
   * explains, and OK opens the system screen for granting this to the package with request code
   * 50. onActivityResult then checks again and continues with applyAudioAction, the storage stage.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio509782.this.pendingRequestCode = -1;
          Audio509782.this.pendingTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev794332.app950522"));
          Audio509782.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio509782.this.pendingRequestCode = -1;
          Audio509782.this.pendingTrackIndex = -1;
          return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio509782.this.pendingRequestCode = -1;
        Audio509782.this.pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, buttonListener, cancelListener);
  }

  // Hands the given playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        // When the service's playlist matches ours, the new one is handed over without touching
        // its index. A service playlist that is not the same playlist at all is kept, and the
        // method returns before setPlaylist.
        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // The index comes from the service's copy if that still points at the service's current
          // item; otherwise it is searched in the new playlist by item, then by uri. Example: the
          // service plays a track at index 2 of the old copy and the reloaded list has it at 5, so
          // 5 is selected. An index that fails isValidIndex is not applied.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.isSameTrack(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOf(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The new playlist also takes over the service's player state, which savePlaybackState
        // stores later.
        paramPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      // One Toast is reused, so a new message replaces the one on screen
      // instead of queueing behind it.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * A foregroundColor of -1 means none: the color is then the text color of the toolbar theme
   * attribute, and with no such attribute accentColor stays as it was. Play, pause, previous,
   * next, the title and both times are tinted accentColor; shuffle and repeat get secondaryColor
   * until updateModeIndicators tints them by mode.
   */
  private void applyToolbarTheme(int foregroundColor)
  {
    if (foregroundColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        foregroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        this.accentColor = foregroundColor;
      }
    }
    else
    {
      this.accentColor = foregroundColor;
    }
    this.secondaryColor = this.accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null)
      title.setTextColor(this.accentColor);
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(this.accentColor);
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(this.accentColor);
  }

  /**
   * Each refusal shows a long toast naming the reason: no mounted external storage, no playlist,
   * no item at the index, a live stream, or a ringtone without a phone radio. Otherwise
   * SetRingtoneService gets the item, the playlist folder and the sound type; SetRingtoneReceiver
   * is registered for its RINGTONE_SET and ERROR broadcasts.
   */
  private void setItemAsSound(int trackIndex, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // hasPhoneService is false only when telephony reports PHONE_TYPE_NONE, so only the
          // ringtone needs a phone radio; notification and alarm sounds do not.
          if ((!hasPhoneService()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev794332.app950522.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev794332.app950522.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev794332.app950522.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  /**
   * The playlist's current index moves even when nothing can play. Playback starts only if the
   * adapter has an item at paramInt and the service is connected; the service then gets this
   * playlist and a play intent carrying TRACK_INDEX. Clearing titleView makes updatePlaybackUi
   * reload the title from the service's now-playing text.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
    if (((localAudioListAdapter != null) ? (AudioItem)localAudioListAdapter.getItem(paramInt) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoResume(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev794332.app950522.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      this.titleView = null;
      // Without a binding the same intent rebinds, and onServiceConnected refreshes the UI; with
      // one, the refresh happens now.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  private static String getAudioEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Returns the label for sound types 1, 2 and 4. applyAudioAction and onRequestPermissionsResult
   * pass only these, and any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1:
        nameId = R.string.ringtone;
        break;
      case 2:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * statusText keeps the shown title for state saving and for the no_track placeholder checks in
   * updatePlaybackUi and AudioServiceReceiver.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(paramString);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
   * afterwards. A playlist carrying the key, the stored modes and this class name as id goes into
   * the manager's loaded-playlist slot first. The refresh animation runs until PLAYLIST_EXPANDED
   * or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio509782_PlaylistManager.class);
    Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
    localExpander.key = "Audio509782/playlist_950522_794332_509782";
    localExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localExpander.shuffleMode = getShuffleMode();
    localExpander.repeatMode = getRepeatMode();
    localExpander.id = getClass().getName();
    Audio509782_PlaylistManager.setLoadedPlaylist(localExpander.build());
    localIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509782_track_files);
    localIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509782_track_titles);
    localIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509782_track_descriptions);
    localIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509782_track_types);
    localIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", "Audio509782_playlist.json");
    localIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  /**
   * The adapter is created on the first call and only given the new playlist afterwards. The
   * scroll position comes from listIndex in the per-activity preferences that savePlaybackState
   * writes, not from getPrefs.
   */
  private void refreshList()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio509782));
    }
    else
    {
      AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (localAudioListAdapter != null)
        localAudioListAdapter.setPlaylist(this.playlist);
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(i);
    }
    // Autoplay needs both a playlist and the service. It plays when the service is stopped, or
    // paused on a different playlist, so a track paused in this playlist is not restarted.
    // autoPlayTrack is cleared even when nothing plays.
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bool1 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool1)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending)
          return;
        boolean bool2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool2)))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * The named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the getPreferences(0) file
   * used for the list position is a separate, per-activity one.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev794332.app950522.AudioActivity", 0);
  }

  /**
   * Enum.valueOf never returns null and throws for an unknown name, so the fallbacks to the
   * playlist, the service and OFF run only when getPrefs returned null. With nothing stored, the
   * default name gives OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      localRepeatMode = null;
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * Same lookup as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.ShuffleMode localPlaylistMode;
    if (localSharedPreferences != null)
      localPlaylistMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      localPlaylistMode = null;
    if (localPlaylistMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      localPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localPlaylistMode;
  }

  /**
   * Stores the first fully visible row, 0 when none is, plus the playlist's player state name and
   * current index. It runs on pause and before a manual refresh, so refreshList can restore the
   * scroll position.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * Gate for reflecting the service in this screen: true only when the service is connected, a
   * playlist is loaded and the service holds the same playlist by isSamePlaylist.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so true is returned; from API 23
   * on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE (0) means there is no phone
   * service.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  // Starts the refresh animation now, or once the menu item exists.
  private void startRefreshAnimation()
  {
    // Expanding the refresh item's action view shows the animation; without the item the request
    // is kept in refreshAnimating for onCreateOptionsMenu.
    boolean bool;
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      bool = false;
    }
    else
    {
      bool = true;
    }
    this.refreshAnimating = bool;
  }

  private void resetProgress()
  {
    // The seek bar is looked up again here because onStop clears the cached reference.
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null)
      MenuItemCompat.collapseActionView(this.refreshItem);
    this.refreshAnimating = false;
  }

  /**
   * Re-finds the seek bar each time, since onStop nulls it, and updates nothing without it. When
   * the service plays this playlist, a prepared player fills max, position, both times and a
   * missing or placeholder title, and posts the once-a-second updater if playing; an unprepared
   * one only zeroes the bar. Otherwise the bar is disabled, times and title go back to
   * placeholders, blinking stops and the rows are redrawn.
   */
  private void updatePlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int i = this.audioService.getCurrentPosition();
          String str;
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            str = TimeFormat.format(i);
          }
          else
          {
            this.seekBar.setProgress(0);
            str = "0:00";
          }
          setCurrentTimeText(str);
          int j = this.audioService.getDuration();
          setTotalTimeText(j != -1 ? TimeFormat.format(j) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // The listener is replaced on every call. Only user drags (fromUser) seek, so progress set
        // by the updater never feeds back into seekTo; a drag while another playlist plays moves
        // only the time label.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
          {
            if ((paramBoolean) && (Audio509782.this.audioService != null))
            {
              if (Audio509782.this.isPlayingCurrentPlaylist())
                Audio509782.this.audioService.seekTo(paramInt);
              Audio509782.this.setCurrentTimeText(TimeFormat.format(paramInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      showStatusText();
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null)
        localAdapter.notifyDataSetChanged();
    }
  }

  /**
   * The playlist goes into the manager's static slot before the SAVE intent starts the service.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.action.SAVE", null, this, Audio509782_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", "Audio509782_playlist.json");
    Audio509782_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(localIntent);
  }

  private void startBlinking()
  {
    if (this.statusBlinker != null)
      this.statusBlinker.start();
  }

  private void showStatusText()
  {
    // Stops blinking and leaves the time visible; does nothing until setCurrentTimeText has found
    // the time view.
    if ((this.statusBlinker != null) && (this.currentTimeView != null))
    {
      this.statusBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    getAudioEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action and the item id carries the row index; onContextItemSelected
   * decodes both. Group 6 opens track info, 1 to 3 set the sound types and 4 shares; further
   * entries come from AudioListAdapter.addTrackActions, and onContextItemSelected also handles
   * groups 11 to 19.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both its switch and a phone radio.
      if ((this.ringtoneEnabled) && (hasPhoneService()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      AudioListAdapter.addTrackActions(paramContextMenu, paramInt, this.playlist, this.audioService, this.cacheService);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio509782_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
   * app may now write settings and an action is pending, the storage stage runs; if not, the
   * pending action is dropped. Every result still reaches super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          applyAudioAction(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play hands the activity's playlist to the service and starts its play action at the
      // playlist's current index, 0 without a playlist. Pause and stop forward the service's own
      // actions. All three do nothing while the service is not connected.
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev794332.app950522.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAudioEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          // If the service plays this playlist it moves to the previous track; otherwise only the
          // playlist's current index moves and the rows are redrawn, without playing. Next below
          // works the same way.
          if (isPlayingCurrentPlaylist())
          {
            startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingCurrentPlaylist())
          {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.next(Playlist.AdvanceSource.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF, each with a toast naming the new mode.
        if (id == R.id.indicator_shuffle)
        {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          switch (getRepeatMode())
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    // An item id of -1 is not a track row, so the item goes to super.
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);
    int j = paramMenuItem.getGroupId();
    // Track info: the item becomes pendingItem and showDialog(3) shows the progress dialog, whose
    // onPrepareDialog starts the matching loader.
    if (j == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem1 = this.playlist.getItem(i);
        if (localAudioItem1 != null)
        {
          localAudioItem1.type.isLive();
          this.pendingItem = localAudioItem1;
          showDialog(3);
        }
      }
      return true;
    }
    switch (j)
    {
    // Sound actions pass two permission stages: write settings first, through
    // requestWriteSettingsPermission and onActivityResult, then storage in applyAudioAction. A
    // switched-off entry is consumed without action.
    case 1:
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
        {
          applyAudioAction(1, i);
          return true;
        }
        requestWriteSettingsPermission(1, i);
        return true;
      }
      return true;
    case 2:
      if (this.notificationEnabled)
      {
        if (canWriteSettings())
        {
          applyAudioAction(2, i);
          return true;
        }
        requestWriteSettingsPermission(2, i);
        return true;
      }
      return true;
    case 3:
      if (this.alarmEnabled)
      {
        if (canWriteSettings())
        {
          applyAudioAction(3, i);
          return true;
        }
        requestWriteSettingsPermission(3, i);
        return true;
      }
      return true;
    // Shares describeTrack's text, or listening_to with the app title when that is empty, as plain
    // text through ACTION_SEND.
    case 4:
      if (this.shareEnabled)
      {
        Intent localIntent1 = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem2 = this.playlist.getItem(i);
          if (localAudioItem2 != null)
          {
            String str1 = describeTrack(localAudioItem2);
            String str2 = str1.length() == 0 ? getString(R.string.listening_to, AppInfo.getTitle(this, this.appStringId)) : str1;
            localIntent1 = new Intent("android.intent.action.SEND");
            localIntent1.setType("text/plain");
            localIntent1.putExtra("android.intent.extra.TEXT", str2);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent1 != null)
        {
          startActivity(localIntent1);
          return true;
        }
      }
      return true;
    // Download then play, for downloadable non-live items only. The play intent names the row,
    // player type 0, the playlist id, the manager's action prefix and the title, plus a
    // PendingIntent that reloads the saved playlist. Wrapped in its own PendingIntent, it goes
    // along with the download, directly when the cache service is bound or through a DOWNLOAD
    // intent with AUTOPLAY set.
    case 11:
      if (this.playlist != null)
      {
        AudioItem localAudioItem3 = this.playlist.getItem(i);
        if ((localAudioItem3 != null) && (localAudioItem3.isDownloadable()) && (!localAudioItem3.type.isLive()))
        {
          int k = RequestCodes.next();
          Playlist localPlaylist = this.playlist;
          String str3 = localAudioItem3.title;
          Intent localIntent2 = new Intent("com.mivorio.dev794332.app950522.audio.action.PLAY", null, this, AudioService.class);
          localIntent2.putExtra("com.mivorio.dev794332.app950522.extra.TRACK_INDEX", i);
          localIntent2.putExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null)
            localIntent2.putExtra("com.mivorio.dev794332.app950522.extra.PLAYLIST_ID", localPlaylist.id);
          localIntent2.putExtra("com.mivorio.dev794332.app950522.extra.PLAYLIST_MANAGER_PREFIX", Audio509782_PlaylistManager.getActionPrefix());
          if ((str3 != null) && (!str3.isEmpty()))
            localIntent2.putExtra("com.mivorio.dev794332.app950522.extra.TITLE", str3);
          Intent localIntent3 = Audio509782_PlaylistManager.createLoadIntent(this, "Audio509782_playlist.json");
          localIntent2.putExtra("com.mivorio.dev794332.app950522.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), localIntent3, 0));
          // Each PendingIntent gets a fresh request code from RequestCodes.next(). With flags
          // 0, PendingIntent.getService returns an existing matching PendingIntent that keeps its
          // old extras, so a reused code could autoplay an earlier track index.
          PendingIntent localPendingIntent = PendingIntent.getService(this, k, localIntent2, 0);
          if (localPendingIntent != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.download(localAudioItem3.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent4 = new Intent("com.mivorio.dev794332.app950522.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent4.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", localAudioItem3.uri);
              localIntent4.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", true);
              localIntent4.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent4);
            }
            getAudioEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      return true;
    // Download only, through the same two routes with autoplay off.
    case 12:
      if (this.playlist != null)
      {
        AudioItem localAudioItem4 = this.playlist.getItem(i);
        if ((localAudioItem4 != null) && (localAudioItem4.isDownloadable()) && (!localAudioItem4.type.isLive()))
        {
          if (this.cacheService != null)
          {
            this.cacheService.startDownload(localAudioItem4.uri);
            return true;
          }
          Intent localIntent5 = new Intent("com.mivorio.dev794332.app950522.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent5.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", localAudioItem4.uri);
          localIntent5.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", false);
          startService(localIntent5);
          return true;
        }
      }
      return true;
    // Cancelling a download needs the bound cache service; without it nothing happens.
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem localAudioItem5 = this.playlist.getItem(i);
        if (localAudioItem5 != null)
        {
          this.cacheService.cancelDownload(localAudioItem5.uri);
          return true;
        }
      }
      return true;
    case 14:
    case 15:
      playTrack(i);
      getAudioEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause (16) and stop (17) act only when the row is the current track of the playlist the
    // service plays.
    case 16:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      return true;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      return true;
    // Restart: for the playing row the service seeks to 0, and for any row a bound cache service
    // resets the saved progress under the item's key. The rows are redrawn whenever either
    // happened.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean bool = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setProgress(this.playlist.getItemKey(i), 0);
          bool = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress(this.playlist.getItemKey(i), 0);
          bool = true;
        }
        if (bool)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
          {
            localAdapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      return true;
    // Deletes the cached file, through the bound service or a DELETE intent to AudioCacheService.
    case 19:
      if (this.playlist != null)
      {
        AudioItem localAudioItem6 = this.playlist.getItem(i);
        if (localAudioItem6 != null)
        {
          if (this.cacheService != null)
          {
            this.cacheService.deleteCached(localAudioItem6.uri);
            return true;
          }
          Intent localIntent6 = new Intent("com.mivorio.dev794332.app950522.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent6.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", localAudioItem6.uri);
          startService(localIntent6);
          return true;
        }
      }
      return true;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
  }

  /**
   * Wires the controls and the list, restores dialog and flag state from a saved bundle, then
   * obtains the playlist. When the manager is idle, an expandable playlist is loaded from its JSON
   * file by the manager service, and a fixed one is built from the resource arrays and shown at
   * once. When the manager is busy, its result arrives as a broadcast once onStart has registered
   * the receiver, and a running expansion shows the refresh animation.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio509782_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
      // stub's.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appStringId == -1)
      this.appStringId = AppInfo.getTitleResId(this);
    boolean bool;
    if (paramBundle != null)
    {
      // A restored info dialog, shown or still loading, sets bool, which makes the playlist load
      // below pass a maximum age of 0.
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null)
        bool = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.refreshAnimating = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent localIntent = getIntent();
    // A recreated screen has played the launch's track already.
    if ((localIntent != null) && (paramBundle == null))
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    if (!Audio509782_PlaylistManager.isLoadingOrExpanding(this))
    {
      // The result decides whether the list comes from the manager service or straight from the
      // resource arrays.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio509782_track_types, R.array.Audio509782_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A fresh start accepts a cached playlist up to a day old.
        loadPlaylist((!this.showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
        localExpander.key = "Audio509782/playlist_950522_794332_509782";
        Playlist.PlaylistExpander localExpander2 = localExpander.fromResources(this, R.array.Audio509782_track_files, R.array.Audio509782_track_titles, R.array.Audio509782_track_descriptions, R.array.Audio509782_track_types);
        localExpander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localExpander2.shuffleMode = getShuffleMode();
        localExpander2.repeatMode = getRepeatMode();
        localExpander2.id = getClass().getName();
        this.playlist = localExpander2.build();
        refreshList();
      }
    }
    else
    {
      // A recreated activity keeps the restored flags; a fresh one computes them here, since no
      // load is started while the manager is busy.
      if (paramBundle == null)
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio509782_track_types, R.array.Audio509782_track_files));
      if (Audio509782_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdConsent.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.rotation = localDisplay.getRotation();
    // -1 makes applyToolbarTheme take the foreground color from the toolbar theme;
    // onToolbarSwatchReady can apply a swatch color later.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    // Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView so
    // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Dialog 3 is
    // the indeterminate progress shown while the info loads.
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          Audio509782.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio509782.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      // Cancelling cancels the loader and removes the dialog, so the next showDialog(3) builds it
      // again and onPrepareDialog starts a fresh load.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          if (Audio509782.this.currentTask != null)
          {
            Audio509782.this.currentTask.cancel(true);
            Audio509782.this.currentTask = null;
            Audio509782.this.pendingItem = null;
            Audio509782.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem localMenuItem = menu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        // 2 is SHOW_AS_ACTION_ALWAYS, so share always sits in the action bar.
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists; a deferred animation request is
    // honoured once the item is found.
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdConsent.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // The running info loader is cancelled and the service reference dropped before the base class
    // is destroyed.
    if (this.currentTask != null)
    {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i;
    // Handled items return true. The shuffle choices apply the mode but leave i at 0, so super
    // still receives the item and its result is returned.
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      i = 1;
      break;
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      getAudioEventName();
      getActivityTitleForAnalytics();
      i = 1;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    // With a prepared service, the text is listening_to around the now-playing text unless that is
    // empty or the no_track placeholder, then a space and the current item's uri when it has one;
    // now-playing "Song" with uri u gives listening_to("Song"), a space and u. Otherwise
    // describeTrack of the playlist's current item is used, and an empty result falls back to the
    // app title.
    case R.id.share:
      String str2 = "";
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String str3 = this.audioService.getNowPlayingText();
        if ((str3 != null) && (str3.length() > 0) && (!str3.equals(getString(R.string.no_track))))
          str2 = getString(R.string.listening_to, str3);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasUrl()))
        {
          if (str2.length() > 0)
            str2 = str2 + " ";
          str2 = str2 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str2 = describeTrack(this.playlist.getCurrentItem());
      }
      String str4 = str2.length() == 0 ? getString(R.string.listening_to, AppInfo.getTitle(this, this.appStringId)) : str2;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str4);
      startActivity(localIntent);
      i = 1;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      i = 0;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      i = 0;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      i = 1;
      break;
    default:
      i = 0;
      break;
    }
    if (i == 0)
    {
      if (super.onOptionsItemSelected(paramMenuItem))
        return true;
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Keeps the scroll position and playback state for the next refreshList.
    savePlaybackState();
    this.pausedForRetain = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Every optional section has a heading, a divider line and a text. All three are shown only
    // when the value is non-empty and set to GONE otherwise.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied only here, so it takes effect only when a
            // description is shown; post runs the scroll later on the UI thread, after the text
            // has been set.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio509782.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        // A live item fetches station data by URL unless isNewHtml says its uri equals
        // lastBadHtml; in that case the dialog opens at once with empty station data.
        if (item.type.isLive())
        {
          if (isNewHtml(item.uri))
          {
            this.pendingItem = item;
            TrackInfoUrlLoader urlLoader = new TrackInfoUrlLoader(new TrackInfoResultListener(this, item));
            this.currentTask = urlLoader;
            urlLoader.execute(item.uri);
            return;
          }
          showTrackInfo(item, PlaylistTrack.empty());
          return;
        }
        this.pendingItem = item;
        // For files and URLs, the info dialog opens with the tags that could be read.
        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
        // Asset items are opened as a file descriptor from the app's assets for
        // TrackInfoFileLoader; all other items go to TrackInfoLoader by uri.
        if (item.isAsset())
        {
          TrackInfoFileLoader fileLoader = new TrackInfoFileLoader(callback);
          this.currentTask = fileLoader;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // An asset path is prefixed with the playlist folder, for example folder "music" and
            // uri "a.mp3" give "music/a.mp3". A dialog restored before the playlist is loaded
            // again has no folder.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            fileLoader.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.currentTask = null;
            this.pendingItem = null;
            // An asset that cannot be opened shows the item's own title and description.
            if (this.mainHandler != null)
              this.mainHandler.post(new ShowTrackInfoRunnable(this, item));
            return;
          }
        }
        TrackInfoLoader loader = new TrackInfoLoader(callback);
        this.currentTask = loader;
        loader.execute(item.uri);
        return;
      }
      // Nothing is pending, so no info can be got: the progress dialog is removed with a toast.
      if (this.mainHandler != null)
        this.mainHandler.post(new TrackInfoErrorRunnable(this));
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
   * other than ONE_TRACK and ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleChoice != null)
          shuffleChoice.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatChoiceId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          repeatChoiceId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatChoiceId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
        if (repeatChoice != null)
          repeatChoice.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 come from applyAudioAction and map to sound types 1, 2 and 4. The pending
   * values are cleared after any result, including codes passed on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // An empty result array means the request was interrupted, so nothing is set.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setItemAsSound(this.pendingTrackIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setItemAsSound(this.pendingTrackIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setItemAsSound(this.pendingTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For an expandable playlist the manager's saved status decides: EXPANDED starts a new
    // expansion, SAVED reloads the JSON file accepting up to a day's age, and any other status
    // leaves the playlist as it is.
    if (this.playlistExpandable)
    {
      AdConsent.refresh();
      PlaylistStatus localPlaylistStatus = Audio509782_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.pausedForRetain = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here is read back in onCreate. The scroll offset comes from the live dialog
   * view and is written only while the dialog shows; otherwise onCreate reads the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player with its START action unless a bind is in place or pending, binds the cache
   * service unless bound, and registers the four local receivers. Each receiver is registered only
   * while its field is null, and onStop unregisters it and nulls the field. updatePlaybackUi then
   * shows whatever the service already has.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev794332.app950522.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound)
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    if (this.audioServiceReceiver == null)
    {
      IntentFilter playerFilter = new IntentFilter("com.mivorio.dev794332.app950522.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.mivorio.dev794332.app950522.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.mivorio.dev794332.app950522.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.mivorio.dev794332.app950522.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.mivorio.dev794332.app950522.broadcast.ERROR");
      playerFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, playerFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev794332.app950522.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev794332.app950522.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev794332.app950522.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
    }
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels cache
   * reconciliation, and releases both bindings and all receivers. titleView and seekBar are
   * cleared so the next start looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio509782_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // A bind still pending, or one whose service disconnected, is let go as well.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A toolbarColor of -1 leaves the controls' background alone; the foreground color, -1 included,
   * goes to applyToolbarTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor)
  {
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev794332.app950522.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.mivorio.dev794332.app950522.SetRingtoneService.ERROR".equals(str);
    }
  }

  /**
   * Takes results from the playlist manager. LOADED and EXPANDED both replace the activity's
   * playlist with the manager's loaded one, reapply the stored modes, sync the service and redraw
   * the list; LOADED also saves and refreshes the player bar, and EXPANDED stops the refresh
   * animation. NOT_LOADED falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      boolean bool = "com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1);
      int i = 1;
      if (bool)
      {
        // i stays 1 when the service exists and holds either no playlist or the same playlist as
        // the old activity playlist, since it is computed before the playlist is replaced. Only
        // then is the new playlist also handed to the service directly after syncServicePlaylist.
        if ((Audio509782.this.audioService == null) || ((Audio509782.this.audioService.getPlaylist() != null) && (!Audio509782.this.audioService.getPlaylist().isSamePlaylist(Audio509782.this.playlist))))
          i = 0;
        Playlist.RepeatMode localRepeatMode = Audio509782.this.getRepeatMode();
        Playlist.ShuffleMode localPlaylistMode = Audio509782.this.getShuffleMode();
        Playlist localPlaylist = Audio509782_PlaylistManager.getLoadedPlaylist();
        if (localPlaylist != null)
        {
          Audio509782.this.playlist = localPlaylist;
          Audio509782.this.playlist.repeatMode = localRepeatMode;
          Audio509782.this.playlist.shuffleMode = localPlaylistMode;
          Audio509782.this.syncServicePlaylist(Audio509782.this.playlist);
          Audio509782.this.refreshList();
          Audio509782.this.updateModeIndicators();
          Audio509782.this.savePlaylist();
          if (i != 0)
          {
            Audio509782.this.audioService.setPlaylist(Audio509782.this.playlist);
            Audio509782.this.audioService.startIndex = 0;
          }
          Audio509782.this.updatePlaybackUi();
          if ((Audio509782.this.audioService != null) && (Audio509782.this.isPlayingCurrentPlaylist()) && (Audio509782.this.audioService.getState() == AudioService.PlayerState.Paused))
            Audio509782.this.startBlinking();
        }
        return;
      }
      if ("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        Audio509782.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        if ((Audio509782.this.audioService == null) || ((Audio509782.this.audioService.getPlaylist() != null) && (!Audio509782.this.audioService.getPlaylist().isSamePlaylist(Audio509782.this.playlist))))
          i = 0;
        Playlist.RepeatMode localRepeatMode2 = Audio509782.this.getRepeatMode();
        Playlist.ShuffleMode localPlaylistMode2 = Audio509782.this.getShuffleMode();
        Playlist localPlaylist2 = Audio509782_PlaylistManager.getLoadedPlaylist();
        if (localPlaylist2 != null)
        {
          Audio509782.this.playlist = localPlaylist2;
          Audio509782.this.playlist.repeatMode = localRepeatMode2;
          Audio509782.this.playlist.shuffleMode = localPlaylistMode2;
          Audio509782.this.syncServicePlaylist(Audio509782.this.playlist);
          Audio509782.this.refreshList();
          Audio509782.this.updateModeIndicators();
          if (i != 0)
          {
            Audio509782.this.audioService.setPlaylist(Audio509782.this.playlist);
            Audio509782.this.audioService.startIndex = 0;
          }
        }
        Audio509782.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.mivorio.dev794332.app950522.Audio509782.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.STATUS");
        if (str3 != null)
        {
          // Only a failed expansion stops the refresh animation; save and load errors are ignored.
          // The STATUS extra must name a PlaylistStatus constant, because Enum.valueOf throws for any
          // other name.
          switch (PlaylistStatus.valueOf(str3))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio509782.this.stopRefreshAnimation();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      // A change in the cache shows in the rows, and a loaded cache is checked against the files.
      if ("com.mivorio.dev794332.app950522.AudioCache.broadcast.LOADED".equals(paramIntent.getAction()))
        Audio509782.this.startCacheRefresh();
      RecyclerView.Adapter localAdapter = Audio509782.this.recyclerView.getAdapter();
      if (localAdapter != null)
        localAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Every broadcast is ignored unless the service plays this playlist, so playback of another
   * playlist does not change this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!Audio509782.this.isPlayingCurrentPlaylist())
        return;
      if ("com.mivorio.dev794332.app950522.broadcast.STATE_CHANGED".equals(str1))
      {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev794332.app950522.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev794332.app950522.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlayerState constant; Enum.valueOf throws for any other name
        // and for a missing extra.
        switch (AudioService.PlayerState.valueOf(str3))
        {
        case Preparing:
          if (Audio509782.this.audioService != null)
            Audio509782.this.setTrackTitle(Audio509782.this.audioService.getNowPlayingText());
          Audio509782.this.updatePlayPauseButtons(true);
          Audio509782.this.showStatusText();
          if (Audio509782.this.seekBar != null)
            Audio509782.this.seekBar.setProgress(0);
          Audio509782.this.setCurrentTimeText("0:00");
          break;
        // Stopped resets the bar and blanks the title unless it already shows the no_track
        // placeholder.
        case Stopped:
          Audio509782.this.resetProgress();
          Audio509782.this.updatePlayPauseButtons(false);
          Audio509782.this.showStatusText();
          if ((Audio509782.this.statusText != null) && (!Audio509782.this.statusText.equals(Audio509782.this.getString(R.string.no_track))))
            Audio509782.this.setTrackTitle("");
          break;
        // Playing runs updatePlaybackUi, which posts the once-a-second updater again; Paused shows
        // the play button and starts the blinking time.
        case Playing:
          Audio509782.this.updatePlaybackUi();
          Audio509782.this.updatePlayPauseButtons(true);
          Audio509782.this.showStatusText();
          break;
        case Paused:
          Audio509782.this.updatePlayPauseButtons(false);
          Audio509782.this.startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter localAdapter = Audio509782.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev794332.app950522.broadcast.POSITION_CHANGED".equals(str1))
      {
        if (Audio509782.this.seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.mivorio.dev794332.app950522.extra.SEEK_POSITION", 0);
          Audio509782.this.seekBar.setProgress(i);
          Audio509782.this.setCurrentTimeText(TimeFormat.format(i));
        }
        return;
      }
      if ("com.mivorio.dev794332.app950522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        // A missing or empty text shows the no_track placeholder. While the service is stopped and
        // the title is not the placeholder, incoming text is replaced by an empty title.
        String str2 = paramIntent.getStringExtra("com.mivorio.dev794332.app950522.extra.NOW_PLAYING_TEXT");
        if ((str2 != null) && (str2.length() != 0))
        {
          if ((Audio509782.this.audioService != null) && (Audio509782.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio509782.this.statusText != null) && (!Audio509782.this.statusText.equals(Audio509782.this.getString(R.string.no_track))))
            str2 = "";
        }
        else
        {
          str2 = Audio509782.this.getString(R.string.no_track);
        }
        Audio509782.this.setTrackTitle(str2);
        return;
      }
      if ((!"com.mivorio.dev794332.app950522.broadcast.TRACK_CHANGED".equals(str1)) && ("com.mivorio.dev794332.app950522.broadcast.ERROR".equals(str1)))
      {
        // An ERROR broadcast shows its message in the title slot.
        String str4 = paramIntent.getStringExtra("com.mivorio.dev794332.app950522.extra.ERROR_MESSAGE");
        if (str4 != null)
          Audio509782.this.setTrackTitle(str4);
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files and the player.
  final class CacheRefreshTask
    extends AsyncTask
  {
    /**
     * Set by startCacheRefresh before execute; the task reaches the playlist and both services
     * through it.
     */
    Audio509782 activity;

    /**
     * Runs off the UI thread over the activity's playlist, stopping early when cancelled, and
     * returns whether any cache entry changed. For each tracked uri, a downloaded flag is cleared
     * when preload is off or the file is gone; a DOWNLOADED status without the flag becomes
     * downloaded when preload is on and the file exists, and NONE otherwise.
     */
    @Override
    protected final Object doInBackground(Object... paramVarArgs)
    {
      Playlist localPlaylist = this.activity.playlist;
      boolean bool1 = false;
      if ((localPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean bool2 = NetworkChecker.isPreloadEnabled();
        boolean bool3 = NetworkChecker.canUseCellNetwork();
        // With the service connected two more rules apply: QUEUED downloadable non-live items
        // start downloading when cellular use is allowed, and PLAYING or STREAMING marks on
        // anything but the service's current item in this playlist become STOPPED.
        if (this.activity.audioService != null)
        {
          boolean bool4 = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem localAudioItem = bool4 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int i = this.activity.playlist.size();
          bool1 = false;
          for (int j = 0; (j < i) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem1 = this.activity.playlist.getItem(j);
            if (localAudioItem1 != null)
            {
              String str1 = localAudioItem1.uri;
              boolean bool5 = localAudioItem1.isSameTrack(localAudioItem);
              if (this.activity.cacheService.isTracked(str1))
              {
                CacheItem localCacheItem = this.activity.cacheService.getCacheItem(str1);
                if (localCacheItem.downloaded)
                {
                  if (!((bool2) && (this.activity.isCachedFileAvailable(localCacheItem.fileName))))
                  {
                    this.activity.cacheService.setDownloaded(str1, false);
                    bool1 = true;
                  }
                }
                else if (localCacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  if ((bool2) && (this.activity.isCachedFileAvailable(localCacheItem.fileName)))
                    this.activity.cacheService.setDownloaded(str1, true);
                  else
                    this.activity.cacheService.setStatus(str1, CacheItem.Status.NONE);
                  bool1 = true;
                }
                CacheItem.Status localStatus1 = localCacheItem.status;
                if ((bool3) && (localStatus1 == CacheItem.Status.QUEUED))
                {
                  if ((localAudioItem1.isDownloadable()) && (!localAudioItem1.type.isLive()))
                    this.activity.cacheService.startDownload(localAudioItem1.uri);
                }
                else if (((localStatus1 == CacheItem.Status.PLAYING) || (localStatus1 == CacheItem.Status.STREAMING)) && ((!bool4) || (!bool5)))
                {
                  this.activity.cacheService.setStatus(str1, CacheItem.Status.STOPPED);
                  bool1 = true;
                }
              }
              // The service's current item in this playlist gets STREAMING or PLAYING while it
              // plays and PAUSED while paused; a stopped service leaves its status as it is.
              if ((bool4) && (bool5))
              {
                AudioCacheService localAudioCacheService;
                CacheItem.Status localStatus2;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    localAudioCacheService = this.activity.cacheService;
                    localStatus2 = CacheItem.Status.STREAMING;
                  }
                  else
                  {
                    localAudioCacheService = this.activity.cacheService;
                    localStatus2 = CacheItem.Status.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  localAudioCacheService = this.activity.cacheService;
                  localStatus2 = CacheItem.Status.PAUSED;
                }
                localAudioCacheService.setStatus(str1, localStatus2);
                bool1 = true;
              }
            }
          }
        }
        else
        {
          int k = this.activity.playlist.size();
          bool1 = false;
          for (int m = 0; (m < k) && (!isCancelled()); m++)
          {
            AudioItem localAudioItem2 = this.activity.playlist.getItem(m);
            if (localAudioItem2 != null)
            {
              String str2 = localAudioItem2.uri;
              if (this.activity.cacheService.isTracked(str2))
              {
                CacheItem localCacheItem1 = this.activity.cacheService.getCacheItem(str2);
                if (localCacheItem1.downloaded)
                {
                  if ((bool2) && (this.activity.isCachedFileAvailable(localCacheItem1.fileName)))
                    continue;
                  this.activity.cacheService.setDownloaded(str2, false);
                }
                else
                {
                  if (localCacheItem1.status != CacheItem.Status.DOWNLOADED)
                    continue;
                  if ((bool2) && (this.activity.isCachedFileAvailable(localCacheItem1.fileName)))
                    this.activity.cacheService.setDownloaded(str2, true);
                  else
                    this.activity.cacheService.setStatus(str2, CacheItem.Status.NONE);
                }
                bool1 = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService1 = this.activity.cacheService;
      }
      return new Boolean(bool1);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * The rows are redrawn only when something changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
