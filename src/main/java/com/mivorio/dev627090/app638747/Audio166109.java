package com.mivorio.dev627090.app638747;

import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for every control button and as the adapter's row-tap and
 * long-press callback, so all user input funnels into onClick, onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio166109 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * Context menu group ids: onCreateTrackContextMenu puts the action in the group id and the track
   * position in the item id, and onContextItemSelected switches on the group, so each value here
   * must be distinct.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;

  /**
   * Cache and playback groups share the one switch in onContextItemSelected with the groups above,
   * which is why their values start at 11 and must not collide with 1 to 6.
   */
  private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
  private static final int CONTEXT_MENU_CACHE = 12;
  private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_PLAY_AND_CACHE = 15;
  private static final int CONTEXT_MENU_PAUSE_PLAY = 16;
  private static final int CONTEXT_MENU_STOP_PLAY = 17;
  private static final int CONTEXT_MENU_RESTART_PLAY = 18;
  private static final int CONTEXT_MENU_REMOVE_CACHE = 19;

  /**
   * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills
   * it every time it is shown. They live in a separate id space from the context menu groups, so
   * sharing the value 2 does no harm.
   */
  private static final int DIALOG_SHOW_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * These must stay equal to CONTEXT_MENU_RINGTONE, CONTEXT_MENU_NOTIFICATION_SOUND and
   * CONTEXT_MENU_ALARM_SOUND: requestStoragePermission passes the menu group straight through as
   * the permission request code, and onRequestPermissionsResult switches on these names.
   */
  private static final int STORAGE_PERMISSION_SET_RINGTONE_REQUEST_CODE = 1;
  private static final int STORAGE_PERMISSION_SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
  private static final int STORAGE_PERMISSION_SET_ALARM_SOUND_REQUEST_CODE = 3;
  /**
   * Result code for the system write-settings screen; onActivityResult matches it to resume or
   * drop the pending ringtone action.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  /**
   * 24 hours: 1000 ms x 60 x 60 x 24 = 86,400,000. Sent as the maximum age extra when asking the
   * playlist manager to load the saved playlist file.
   */
  private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

  /**
   * Action and extra names exchanged with AudioService; onStart registers the five broadcast
   * actions here, so a renamed string on either side silently stops that update from arriving.
   */
  private static final String ACTION_START_AUDIO_SERVICE = "com.mivorio.dev627090.app638747.audio.action.START";
  private static final String ACTION_AUDIO_SERVICE_STATE_CHANGE = "com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED";
  private static final String ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String ACTION_AUDIO_SERVICE_POSITION_CHANGE = "com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED";
  private static final String ACTION_AUDIO_SERVICE_TRACK_CHANGE = "com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED";
  private static final String ACTION_AUDIO_SERVICE_ERROR = "com.mivorio.dev627090.app638747.broadcast.ERROR";
  /**
   * Extras on the play intent and on the service's broadcasts; the state extra carries an
   * AudioService.PlaybackState name that AudioServiceReceiver converts with valueOf.
   */
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev627090.app638747.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev627090.app638747.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYER_STATE = "com.mivorio.dev627090.app638747.extra.STATE";
  private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev627090.app638747.extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE";

  /**
   * Used by the cache context menu actions only when no bound AudioCacheService is at hand, so the
   * request still reaches the service through startService.
   */
  private static final String ACTION_DOWNLOAD_ITEM = "com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD";
  private static final String ACTION_DELETE_ITEM = "com.mivorio.dev627090.app638747.AudioCache.action.DELETE";
  private static final String EXTRA_FROM_URI = "com.mivorio.dev627090.app638747.extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY = "com.mivorio.dev627090.app638747.extra.AUTOPLAY";

  /**
   * Broadcasts received by SetRingtoneReceiver and the three extras setRingtone puts on the
   * SetRingtoneService intent.
   */
  private static final String ACTION_SET_RINGTONE_COMPLETE = "com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET";
  private static final String ACTION_SET_RINGTONE_ERROR = "com.mivorio.dev627090.app638747.SetRingtoneService.ERROR";
  private static final String SET_RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM";
  private static final String SET_RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER";
  private static final String SET_RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE";

  /**
   * Requests sent to Audio166109_PlaylistManager (LOAD from loadPlaylist, EXPAND from
   * startPlaylistExpand, SAVE from savePlaylist) and the replies it broadcasts back to
   * PlaylistManagerReceiver.
   */
  private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.action.LOAD";
  private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.action.EXPAND";
  private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.action.SAVE";
  private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.ERROR";
  /**
   * Extras for the playlist manager: the saved file name, the maximum age for a load, the four
   * resource array ids for an expansion, the save-after-expansion flag and the status name on
   * error broadcasts.
   */
  private static final String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PLAYLIST_EXTRA_FILES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
  private static final String PLAYLIST_EXTRA_TITLES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PLAYLIST_EXTRA_DESCRIPTIONS_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLIST_EXTRA_TYPES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANSION = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PLAYLIST_EXTRA_STATUS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";

  /**
   * -1 means not read yet; onCreate fills it from AppTheme, and the share actions use it to name
   * the app in the fallback share text.
   */
  int themeId = -1;

  /**
   * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list scroll position goes to
   * getPreferences instead, which is a different file.
   */
  private static final String PREFS_NAME = "com.mivorio.dev627090.app638747.AudioActivity";

  /**
   * Tints for the control bar. applyColors recomputes both; the shuffle and repeat indicators use
   * inactiveColor while off and activeColor while on.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  private Toast toast = null;
  /**
   * serviceBound is set only by playerConnection; bindRequested stops onStart from calling
   * bindService again while a bind is still pending. onStop clears both after unbinding so the
   * next start binds afresh.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Background color received in onToolbarSwatchReady and painted onto the music controls bar.
   */
  private int toolbarSwatch;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Filled by cacheConnection. While audioCacheService is null, the cache menu actions fall back
   * to intents, cancel does nothing, and CacheSyncTask reports no change.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Canceled and cleared in onStop so no background pass outlives the visible screen.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The list shown on screen. It can be a different object from the service's playlist; the code
   * compares the two with isSamePlaylist and swaps in a new instance whenever the manager delivers
   * a loaded or expanded list.
   */
  private Playlist playlist;

  private CacheLoader connectionTracker;

  private TextView totalTimeView;
  private TextView currentTimeView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private TextView trackTitleView;

  /**
   * Last text passed to setTrackTitle, kept even when no title view exists so onSaveInstanceState
   * can store it and the receivers can tell whether the no-track placeholder is showing.
   */
  private String statusText;

  private SeekBar seekBar;
  /**
   * When true, the next service connection or refreshList starts track 0 and then resets it;
   * onCreate sets it false before any playlist work.
   */
  private boolean needsRefresh;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;

  /**
   * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
   * then shows the spinner. Saved in instance state so an expansion still in progress keeps its
   * spinner after recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; true only for an expandable playlist.
   */
  private boolean needRefreshAction;

  /**
   * Chooses the playlist path: true means load, expand and save through the manager service, false
   * means build the list directly from resources with no saving.
   */
  private boolean playlistIsExpandable;

  /**
   * Track info dialog state, copied into the saved bundle so onPrepareDialog can refill the dialog
   * and restore its scroll offset after the activity is recreated.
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
   * Uri that isNewHtml compares against: a live item whose uri equals it skips the metadata fetch
   * and gets the dialog with empty stream info. Saved and restored under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * Item whose info is being fetched. Non-null only while the progress dialog is meant to be up,
   * and saved as a parcelable so onCreate can tell a fetch was under way.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running info task; kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  private View trackInfoView;

  private static boolean isEnabled = true;

  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Each flag gates both the menu entry in onCreateTrackContextMenu and the matching branch in
   * onContextItemSelected; a selection whose flag is false does nothing yet is still reported as
   * handled.
   */
  private boolean showRingtoneAction = true;

  private boolean showNotificationAction = true;

  private boolean showAlarmAction = true;

  private boolean showShareAction = true;

  /**
   * showShareMenu keeps the share item in the options menu, otherwise it is removed. blinkVisible
   * is the phase the blinker applies on its next tick.
   */
  private boolean showShareMenu = true;
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so it posts to the main looper;
   * background track-info callbacks use it to touch views and dialogs.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /** Request code queued while asking for write permissions */
  private int pendingRequestCode = -1;
  /**
   * Track index for the queued permission action. -1 in either field means nothing is pending;
   * both are reset once the action runs, is refused or is canceled.
   */
  private int pendingTrackIndex = -1;

  /**
   * Binding callback for AudioService. On connect it stores the service, syncs the seek bar and
   * blinker, reconciles the service's playlist with this screen's, runs any deferred start, then
   * redraws the indicators.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName comp_, IBinder binder_)
    {
      // The binder must be a ServiceBinder; the service object is read from its serviceReference.
      audioService = (AudioService)((ServiceBinder)binder_).serviceReference.get();
      serviceBound = true;
      // Runs only after audioService is assigned, because updateSeekBar reads position and
      // duration from it.
      updateSeekBar();

      // Reconnecting to a paused player: blink the current time as the Paused broadcast handler
      // would.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        startBlinking();

      // Reconcile playlists: a service with an empty or missing list receives this screen's list
      // without auto-starting; a service already holding the same playlist keeps its own instance,
      // which this screen then adopts.
      if (playlist != null && audioService != null)
      {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSamePlaylist(audioServicePlaylist))
        {
          // Adopt the service's instance so the current index and playback state shown in the rows
          // match what is playing, and point the adapter at it.
          playlist = audioServicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (plistAdapter != null)
            plistAdapter.setPlaylist(audioServicePlaylist);
        }

        // needsRefresh may still be set from refreshList, which cannot start a track before the
        // service is bound.
        if (needsRefresh)
        {
          playTrack(0);
          needsRefresh = false;
        }
      }

      // Indicators come from preferences, not from the service, so they show what the user last
      // chose.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    public final void onServiceDisconnected(ComponentName name_)
    {
      serviceBound = false;
    }
  };

  /**
   * Binding callback for AudioCacheService; after connecting it asks the service to load its state
   * from the cache data file named below.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName comp_, IBinder binder_)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder_).serviceReference.get();
      cacheBound = true;

      audioCacheService.requestLoad("Audio166109_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name_)
    {
      cacheBound = false;
      connectionTracker = null;
    }
  };

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * backgroundColor -1 means no swatch, so the controls keep their layout background; the
   * foreground color goes to applyColors, where -1 means take it from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarSwatch = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarSwatch);
    }

    applyColors(foregroundColor);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the write-settings screen: if writing is now allowed, continue to the storage
    // permission step with the saved action and index; otherwise forget them.
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
    {
      if (canWriteSettings())
      {
        // Both values must be present; an activity recreated without them has nothing to resume.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
  public void onClick(View v)
  {
    // Dispatch on view id. Each playback command goes to the service as a startService intent
    // rather than a direct call, so the service handles it on its own command path.
    if (v == null)
      return;

    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands this screen's list to the service first, so a press always plays what is
        // shown, starting at the list's current index (0 when there is no list) with player type
        // 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        startService(intent);
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this list, the service moves to the previous track; otherwise only
      // this list's cursor moves and the rows are redrawn to show the new current row.
      if (isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      // Same split as previous: the service advances its own copy, or the local cursor advances as
      // a manual step.
      if (isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.PlaylistTrigger.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between the two modes using the stored value as the truth, so the button stays
      // correct even before the service connects.
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming the new
      // mode.
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      switch (repeatMode)
      {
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

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Stays true for every known group even when its action does nothing; only the default case
    // passes the item to the base class.
    boolean handled = true;

    // The item id carries the track position set in onCreateTrackContextMenu; -1 marks an item
    // that is not tied to a track.
    final int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    switch (groupId)
    {
      // Ringtone, notification and alarm follow one path: write-settings permission first, then
      // storage permission, then setRingtone. Both request methods record the group and index as
      // the pending action.
      case CONTEXT_MENU_RINGTONE:
        if (showRingtoneAction)
        {
          if (canWriteSettings())
            requestStoragePermission(CONTEXT_MENU_RINGTONE, index);
          else
            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
        }
        break;
      case CONTEXT_MENU_NOTIFICATION_SOUND:
        if (showNotificationAction)
        {
          if (canWriteSettings())
            requestStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
          else
            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
        }
        break;
      case CONTEXT_MENU_ALARM_SOUND:
        if (showAlarmAction)
        {
          if (canWriteSettings())
            requestStoragePermission(CONTEXT_MENU_ALARM_SOUND, index);
          else
            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, index);
        }
        break;
      case CONTEXT_MENU_SHARE:
        if (showShareAction)
        {
          // Share builds plain text for the long-pressed track and hands it to the chooser for
          // ACTION_SEND; the intent stays null on any failure, which suppresses startActivity.
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
              String shareText = buildTrackText(track);
              if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
      // starts the actual fetch.
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null)
        {
          AudioItem trackInfoItem = playlist.getItem(index);
          if (trackInfoItem != null)
          {
            trackInfoItem.source.isLive();
            gettingTrackInfoItem = trackInfoItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      // Caching applies only to downloadable, non-live items. A bound cache service is called
      // directly with the autoplay argument true; otherwise the same request goes out as a
      // download intent with EXTRA_AUTOPLAY true.
      case CONTEXT_MENU_CACHE_AND_PLAY:
        if (playlist != null)
        {
          AudioItem cacheItem = playlist.getItem(index);
          if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive())
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadItem(cacheItem.uri, false, true);
            }
            else
            {
              Intent intent = new Intent(ACTION_DOWNLOAD_ITEM, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
              intent.putExtra(EXTRA_AUTOPLAY, true);
              startService(intent);
            }
          }
        }
        break;
      // Same as cache-and-play, but with autoplay false in both the direct call and the intent.
      case CONTEXT_MENU_CACHE:
        if (playlist != null)
        {
          AudioItem cacheItem = playlist.getItem(index);
          if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive())
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadItem(cacheItem.uri, false, false);
            }
            else
            {
              Intent intent = new Intent(ACTION_DOWNLOAD_ITEM, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
              intent.putExtra(EXTRA_AUTOPLAY, false);
              startService(intent);
            }
          }
        }
        break;
      // Removal needs no downloadable check; it goes direct when bound, otherwise through a delete
      // intent.
      case CONTEXT_MENU_REMOVE_CACHE:
        if (playlist != null)
        {
          AudioItem cacheItem = playlist.getItem(index);
          if (cacheItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(cacheItem.uri);
            }
            else
            {
              Intent intent = new Intent(ACTION_DELETE_ITEM, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
              startService(intent);
            }
          }
        }
        break;
      case CONTEXT_MENU_CANCEL_CACHE:
        // Canceling requires the bound service; there is no intent path for it.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem cacheItem = playlist.getItem(index);
          if (cacheItem != null)
            audioCacheService.cancelDownload(cacheItem.uri);
        }
        break;
      // Both play variants just start the track through playTrack.
      case CONTEXT_MENU_PLAY:
        playTrack(index);
        break;
      case CONTEXT_MENU_PLAY_AND_CACHE:
        playTrack(index);
        break;
      case CONTEXT_MENU_RESTART_PLAY:
      {
        // Restart: when the item is the service's current track, seek to 0 and zero its cached
        // progress; for any other track, only the cached progress is zeroed, which needs the cache
        // service. Rows are redrawn only if something changed.
        if (audioService != null && playlist != null)
        {
          boolean changed;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getUri(index), 0);
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getUri(index), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }

          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case CONTEXT_MENU_PAUSE_PLAY:
      {
        // Pause and stop act only on the track the service is currently on in this same playlist;
        // for any other row they do nothing.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case CONTEXT_MENU_STOP_PLAY:
      {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      default:
        handled = false;
        break;
    }

    if (handled)
      return true;

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Builds the controls and list, restores saved state, then obtains the playlist by one of
    // three paths: the manager already busy, a manager load, or a direct build from resources.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio166109_activity_title);

    // The stub holds the music controls. With View.NO_ID the inflated root keeps the id set in
    // its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }

    // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility on
    // every state change.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row content changes never resize the list itself, so the view can skip full relayouts when
    // the adapter reports changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Keeps a theme id already assigned; only -1 triggers a lookup.
    if (themeId == -1)
      themeId = AppTheme.getThemeId(this);

    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a fetch was in progress or the info dialog was showing; this forces a maximum
      // age of 0 on the playlist load below.
      restoringTrackInfo = (gettingTrackInfoItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts back the last title at once rather than waiting for the service to reconnect.
      if (statusText != null)
        setTrackTitle(statusText);

      // Restores the refresh spinner request, the refresh item choice and the expandable flag, so
      // a manager still running when the activity was recreated is reflected in the menu.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    needsRefresh = false;

    // While Audio166109_PlaylistManager.isLoadingOrExpanding reports true, no new load is started here.
    // Results arrive through PlaylistManagerReceiver.
    if (!Audio166109_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandable lists go through the manager. With no info dialog involved, the load is asked
      // for with the 24 h maximum age; otherwise with 0.
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio166109_track_types, R.array.Audio166109_track_files);
      if (playlistIsExpandable)
      {
        needRefreshAction = true;
        loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
      }
      else
      {
        // Non-expandable lists are built in place from the four resource arrays under a fixed key,
        // with the stored shuffle and repeat modes, and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio166109/playlist_638747_627090_166109";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio166109_track_files,
            R.array.Audio166109_track_titles,
            R.array.Audio166109_track_descriptions,
            R.array.Audio166109_track_types);
        resourceBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      // The manager is still busy from an earlier instance, so no new request is made. A fresh
      // start recomputes the flags, while a restore keeps the saved ones; a running expansion gets
      // its spinner, deferred if the menu is not built yet.
      if (savedInstanceState == null)
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio166109_track_types, R.array.Audio166109_track_files);

      if (Audio166109_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation in lastRotation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 makes applyColors take the foreground color from the toolbar theme until the swatch
    // arrives.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      // Indeterminate progress dialog for the info fetch. Canceling it cancels the task and
      // removes the dialog so the next showDialog builds and prepares it fresh; with no task
      // running, the cancel listener does nothing.
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog_)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        return dialog;
      case DIALOG_SHOW_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        DialogInterface.OnClickListener clickListener;

        // The view is kept in trackInfoView so onPrepareDialog can fill its fields and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        // OK and cancel both clear showingTrackInfo, so the dialog is not reshown after
        // recreation.
        clickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog_, int which_)
          {
            showingTrackInfo = false;
          }
        };

        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog_)
          {
            showingTrackInfo = false;
          }
        }).create();
      }
    }

    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is forced into the toolbar with its share icon when enabled, and removed from
    // the menu otherwise.
    if (showShareMenu)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // Keeping the refresh item lets showRefreshProgress swap a spinner into it; a spinner
    // requested before the menu existed is started now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshProgress();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Uses the base class's three-argument overload instead of the framework's one-argument
    // method.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Stops a running info fetch so its callback has no dialog to show; the blinker is stopped so
    // it stops toggling the time view.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfoItem = null;
    audioService = null;
    if (blinker != null)
      blinker.stop();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;

    switch (item.getItemId())
    {
      case R.id.share:
      {
        // Share text preference order: the service's now-playing text plus the current item's
        // shareable uri, then this list's current item, then the app-name fallback.
        AudioItem currentTrack = null;

        String shareText = "";

        if (audioService != null && audioService.hasTrack())
        {
          String trackTitle = audioService.getNowPlayingText();
          // The no-track placeholder is never shared as a title.
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            shareText = getString(R.string.listening_to, trackTitle);

          currentTrack = audioService.getCurrentItem();
          if (currentTrack != null)
          {
            if (currentTrack.hasShareableUri())
            {
              if (shareText.length() > 0)
                shareText += " ";

              shareText += currentTrack.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // Used when the service has no track but this list has a current index; -1 means none.
          shareText = buildTrackText(playlist.getCurrentItem());
        }

        // Covers a service track that had neither usable title text nor a shareable uri.
        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);

        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;
      case R.id.refresh:
        // Scroll position is saved before the expansion replaces the list, so refreshList can
        // restore it.
        savePosition();
        startPlaylistExpand();
        handled = true;
        break;
      // Shuffle choices from the submenu report not handled, so the base class also receives the
      // selection.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat choices are handled here only when a list exists; otherwise the base class gets
        // them.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(Audio166109.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Keeps the scroll row, playback state and current index across leaving the screen.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_SHOW_TRACK_INFO)
    {
      TextView tv;
      View heading, line;

      // Each optional field has a heading, a divider line and a text view; all three are hidden
      // when the value is null or empty and shown with the text otherwise.
      if (showingTrackInfo && trackInfoView != null)
      {
        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null)
        {
          // An empty title shows the track-has-no-title string rather than a blank line.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            tv.setText(trackInfoTitle);
          else
            tv.setText(getString(R.string.track_has_no_title));
        }

        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0)
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0)
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0)
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);

            // Scrolling is posted so it runs after the dialog has laid out the text, when the
            // saved offset can actually be reached.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      // Starts the fetch for the item recorded by onContextItemSelected or restored by onCreate.
      // Live items use MetadataTask, bundled assets AssetInfoTask, everything else RemoteInfoTask;
      // each result reaches the UI through the handler.
      final AudioItem gettingItem = gettingTrackInfoItem;
      if (gettingItem != null)
      {
        if (gettingItem.source.isLive())
        {
          // A live item whose uri matches lastBadHtml is not fetched again; the dialog opens at
          // once with empty stream info.
          if (isNewHtml(gettingItem.uri))
          {
            gettingTrackInfoItem = gettingItem;
            // Stream metadata goes through postTrackInfo.
            MetadataTask.LoadListener listener = new MetadataTask.LoadListener()
            {
              public void onLoaded(final StreamInfo streamInfo)
              {
                postTrackInfo(gettingItem, streamInfo);
              }

              public void onError(String url, int code)
              {
              }
            };

            MetadataTask metadataTask = new MetadataTask(listener);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{gettingItem.uri});
          }
          else
          {
            postTrackInfo(gettingItem, StreamInfo.empty());
          }
        }
        else
        {
          gettingTrackInfoItem = gettingItem;
          TrackInfoCallback listener = new TrackInfoCallback()
          {
            // This callback may run off the main thread, so it clears the task fields and posts
            // all dialog and field updates to the handler.
            public void onTrackInfo(final TrackInfo trackInfo)
            {
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  public void run()
                  {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    trackInfoTitle = gettingItem.title;
                    // A null result leaves artist, album and year empty, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    // Only live items have stream statistics.
                    trackInfoShoutcast = "";
                    trackInfoDescription = gettingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);
                  }
                });
              }
            }
          };

          // Bundled tracks are read through an asset file descriptor; the task is recorded before
          // openFd so the progress dialog's cancel can reach it.
          if (gettingItem.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            trackInfoTask = assetInfoTask;
            try
            {
              // Asset paths are relative to the playlist folder when one is set: folder "songs"
              // and uri "a.mp3" open "songs/a.mp3".
              String url = gettingItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder))
                url = folder + "/" + url;

              // openFd throws IOException when the asset is missing or cannot be opened as a
              // descriptor.
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
            }
            catch (IOException e)
            {
              // On failure the fetch state is cleared and the progress dialog replaced by an error
              // toast naming the track.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  public void run()
                  {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    Toast.makeText(Audio166109.this, getString(R.string.error_getting_track_info, gettingItem.title), Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else
          {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{gettingItem.uri});
          }
        }
      }
      else if (handler != null)
      {
        // Nothing to fetch, for example when the dialog is reshown after recreation with no item
        // saved; removal is posted so it happens after the current prepare call returns.
        handler.post(new Runnable()
        {
          public void run()
          {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item;
    SubMenu subMenu;

    // Checks the submenu entries that match the stored modes each time the menu opens, so choices
    // made through the indicator buttons show up here too.
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        int itemId = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(itemId);
        if (item != null)
          item.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        int itemId;
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode)
        {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            itemId = R.id.repeat_mode_off;
        }

        item = subMenu.findItem(itemId);
        if (item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only the first grant result is checked, since each request asks for one permission. The
    // track index comes from pendingTrackIndex, because the callback carries only the request
    // code.
    switch (requestCode)
    {
      case STORAGE_PERMISSION_SET_RINGTONE_REQUEST_CODE:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case STORAGE_PERMISSION_SET_NOTIFICATION_SOUND_REQUEST_CODE:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case STORAGE_PERMISSION_SET_ALARM_SOUND_REQUEST_CODE:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Pending state is cleared after every result, including codes handled by the base class.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // For an expandable list, re-run the expansion if the manager's last status is EXPANDED, or
    // reload the saved file with the 24 h age limit if it is SAVED.
    if (playlistIsExpandable)
    {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio166109_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        startPlaylistExpand();
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        // Check against a maximum age so the expanded playlist
        // isn't retrieved every time.
        loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that the activity is being recreated with a retained object; onPause resets the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Saves the fetch item, pending permission action, dialog fields and menu flags read back in
    // onCreate.
    if (gettingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putInt("PendingRequestCode", pendingRequestCode);
    outState.putInt("PendingTrackIndex", pendingTrackIndex);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing;
    // otherwise the key is omitted and onCreate defaults it to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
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
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Binds AudioService, creating it if needed, and registers the receivers; each step is skipped
    // when already done, so repeated starts add nothing.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;

      Intent serviceIntent = new Intent(ACTION_START_AUDIO_SERVICE, null, this, AudioService.class);
      // Player type extra 0, as on the play intents.
      serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
    }

    // On API 33 (TIRAMISU) and later, receivers are registered as not exported, so other apps'
    // broadcasts cannot reach them.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter(ACTION_AUDIO_SERVICE_STATE_CHANGE);
      filter.addAction(ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(ACTION_AUDIO_SERVICE_POSITION_CHANGE);
      filter.addAction(ACTION_AUDIO_SERVICE_TRACK_CHANGE);
      filter.addAction(ACTION_AUDIO_SERVICE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
          registerReceiver(audioServiceReceiver, filter);
        }
    }

    // Receives the set-ringtone complete and error broadcasts.
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE_COMPLETE);
      filter.addAction(ACTION_SET_RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
          registerReceiver(setRingtoneReceiver, filter);
        }
    }

    // Receives every playlist manager reply, including those for requests sent before the activity
    // was recreated.
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
      filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
      filter.addAction(PLAYLIST_SAVED_ACTION);
      filter.addAction(PLAYLIST_EXPANDED_ACTION);
      filter.addAction(PLAYLIST_ERROR_ACTION);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
          registerReceiver(playlistManagerReceiver, filter);
        }
    }

    // Refreshes the controls right away in case the service was already bound.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves an expandable list unless the manager is already saving or expanding.
    if (playlistIsExpandable && !Audio166109_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds only when bound; clearing bindRequested as well lets the next onStart bind again.
    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the view references makes the setters look them up again, and lets updateSeekBar
    // refresh the title from the service.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  private boolean isNewHtml(String html)
  {
    // False for a null uri or one equal to lastBadHtml.
    return (html != null) && !html.equals(lastBadHtml);
  }

  private void applyColors(int foregroundColor)
  {
    // -1 takes the foreground color from the toolbar theme attribute; if the theme has no such
    // attribute, the previous activeColor stays.
    if (foregroundColor == -1)
    {
      int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0)
      {
        Context contextToTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
        activeColor = ThemeUtils.getForegroundColor(contextToTheme);
      }
    }
    else
    {
      activeColor = foregroundColor;
    }

    // inactiveColor equals activeColor unless the toolbar theme supplies a dimmed variant.
    inactiveColor = activeColor;

    int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0)
    {
      Context contextToTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
      inactiveColor = ThemeUtils.getInactiveColor(contextToTheme, activeColor);
    }

    // Play, pause, previous, next and both time labels get the active color; shuffle and repeat
    // start inactive until their indicators are updated.
    ImageView image = (ImageView)findViewById(R.id.play);
    if (image != null)
    {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView)findViewById(R.id.pause);
    if (image != null)
    {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null)
    {
      tv.setTextColor(activeColor);
    }

    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null)
    {
      tv.setTextColor(activeColor);
    }

    image = (ImageView)findViewById(R.id.prev);
    if (image != null)
    {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView)findViewById(R.id.next);
    if (image != null)
    {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView)findViewById(R.id.indicator_shuffle);
    if (image != null)
    {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null)
    {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null)
    {
      tv.setTextColor(activeColor);
    }
  }

  private String buildTrackText(AudioItem item)
  {
    // Builds the share text for an item. Title "Song", album "A", artist "B", no year gives "Song
    // (A, B)", then a space and the uri if shareable; with no title the uri alone is used. A null
    // item, or one with neither, yields an empty name inside the listening-to string.
    String songName = "";

    if (item != null)
    {
      songName = item.title;
      if (songName != null && songName.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // The parenthesized part lists album, artist and year in that order, comma-separated,
        // skipping empty ones: artist "B" and year "1999" give " (B, 1999)".
        if (hasAlbum || hasArtist || hasYear)
        {
          songName = songName + " (";
          if (hasAlbum)
          {
            songName = songName + album;
            if (hasArtist)
              songName = songName + ", " + artist;
            if (hasYear)
              songName = songName + ", " + year;

          }
          else if (hasArtist)
          {
            songName = songName + artist;

            if (hasYear)
              songName = songName + ", " + year;

          }
          else if (hasYear)
          {
            songName = songName + year;
          }

          songName = songName + ")";
        }

        if (item.hasShareableUri())
        {
          if (songName.length() > 0)
            songName += " ";

          songName += item.uri;
        }
      }
      else
      {
        songName = item.uri;
        if (songName == null || songName.length() <= 0)
          songName = "";
      }
    }

    return getString(R.string.listening_to, songName);
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // True only when the service is bound-in and plays the same playlist as this screen; gates
    // every service command and broadcast.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean isCachedFilePresent(String url)
  {
    // True only when the cache service is bound, the url is non-empty and a file exists at the
    // path the service reports for it.
    return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getItemPath(url)).exists();
  }

  private boolean canWriteSettings()
  {
    boolean canWrite;
    // Before API 23 (M) there is no runtime write-settings check, so writing counts as allowed.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);
    else
      canWrite = true;

    return canWrite;
  }

  private boolean hasTelephony()
  {
    // A device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
    // TelephonyManager leaves the answer true.
    boolean hasTelephony = true;
    TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephony != null)
    {
      int phoneType = telephony.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
        hasTelephony = false;
    }

    return hasTelephony;
  }

  private void loadPlaylist(long maxAgeMilliseconds)
  {
    // The load runs in the manager service; the result arrives as a LOADED or NOT_LOADED
    // broadcast.
    Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio166109_PlaylistManager.class);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, "Audio166109_playlist.json");
    intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
    startService(intent);
  }

  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
  {
    // Records the action first so onActivityResult can resume it after the settings screen
    // returns.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog_, int which_)
      {
        switch (which_)
        {
          case DialogInterface.BUTTON_POSITIVE:
            // OK opens the system write-settings page for this app's package, with the result code
            // onActivityResult matches.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
            break;
          // Any other button forgets the pending action.
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog_)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    // One click listener serves both buttons and tells them apart by the which argument; the
    // cancel listener covers back presses and outside taps.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  private void requestStoragePermission(final int requestCode, final int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Already granted: run the action at once. Not granted and no rationale needed: ask the system
    // directly with the menu group as the request code. Rationale needed: explain first, then ask.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
      else
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog_, int which_)
          {
            switch (which_)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // Uses pendingRequestCode, which holds the requestCode recorded above.
                ActivityCompat.requestPermissions(Audio166109.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              }
              default:
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog_)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
    }
    else
    {
      // The request code doubles as the action: each menu group maps to its ringtone type.
      switch (requestCode)
      {
        case CONTEXT_MENU_RINGTONE:
        {
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case CONTEXT_MENU_NOTIFICATION_SOUND:
        {
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case CONTEXT_MENU_ALARM_SOUND:
        {
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      // The action has run, so nothing stays pending.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void setRingtone(int index, int type)
  {
    AudioItem track = null;
    // Requires mounted external storage, a list and a valid index. Live streams are refused, a
    // ringtone is refused on a device without phone service, and anything else is handed to
    // SetRingtoneService with the item, folder and type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        if (playlist.isValidIndex(index))
          track = playlist.getItem(index);

        if (track != null)
        {
          if (track.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_ITEM, track);
            intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
            intent.putExtra(SET_RINGTONE_EXTRA_RINGTONE_TYPE, type);
            startService(intent);
          }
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
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTrackOnPlaylist(Playlist newPlaylist)
  {
    // Prepares a newly loaded list before the service receives it: carries over the service's
    // current track position and playback state, unless the service holds a different playlist
    // altogether.
    if (audioService == null || newPlaylist == null)
      return;

    Playlist audioServicePlaylist = audioService.getPlaylist();

    if (audioServicePlaylist != null)
    {
      Playlist.reset();

      // Runs when the service's list is not equal to this screen's list; a service list that is
      // not the same playlist as the new one is left untouched.
      if (!audioServicePlaylist.isEqualTo(playlist))
      {
        if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
          return;

        int trackIndex = audioServicePlaylist.getCurrentIndex();

        // The service's own index is trusted only while it still points at the service's current
        // item; otherwise the item is looked up in the new list by identity, then by uri, and -1
        // means it was not found.
        if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
        {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null)
          {
            trackIndex = newPlaylist.indexOf(currentItem);
            if (trackIndex == -1)
              trackIndex = newPlaylist.indexOfUri(currentItem.uri);
          }
          else
          {
            trackIndex = -1;
          }
        }

        // An index of -1 leaves the new list's current index as it was built.
        if (newPlaylist.isValidIndex(trackIndex))
          newPlaylist.setCurrentIndex(trackIndex);
      }

      newPlaylist.playbackState = audioService.getPlaybackState();
    }

    // Reached also when the service has no list at all, in which case the new list is handed over
    // unchanged.
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  private void startPlaylistExpand()
  {
    // Builds a base playlist with the stored modes, publishes it through the manager's static slot
    // for the service to expand, and passes the four resource array ids and the file name to save
    // into afterwards.
    Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio166109_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio166109/playlist_638747_627090_166109";
    builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio166109_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra(PLAYLIST_EXTRA_FILES_ID, R.array.Audio166109_track_files);
    intent.putExtra(PLAYLIST_EXTRA_TITLES_ID, R.array.Audio166109_track_titles);
    intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_ID, R.array.Audio166109_track_descriptions);
    intent.putExtra(PLAYLIST_EXTRA_TYPES_ID, R.array.Audio166109_track_types);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, "Audio166109_playlist.json");
    // The expanded list is saved before the EXPANDED broadcast, so a later load can find it.
    intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANSION, true);
    startService(intent);

    // The spinner is hidden by the EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
    showRefreshProgress();
  }

  private void refreshList()
  {
    if (recyclerView != null)
    {
      // The adapter is created once; later calls only swap its playlist so the view keeps its
      // state.
      if (recyclerView.getAdapter() == null)
      {
        PlaylistAdapter plistAdapter;
        plistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166109);
        recyclerView.setAdapter(plistAdapter);
      }
      else
      {
        PlaylistAdapter plistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (plistAdapter != null)
          plistAdapter.setPlaylist(playlist);
      }

      // Restores the row saved by savePosition, or the top when none was saved.
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        int index = settings.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(index);
      }

      if (needsRefresh && playlist != null && audioService != null)
      {
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        // A deferred start plays track 0 only when the service is stopped, or paused on another
        // playlist; a paused track of this same list is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !matches))
          playTrack(0);

        needsRefresh = false;
      }
    }
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    // valueOf never returns null and throws IllegalArgumentException on an unknown name, so the
    // fallbacks below apply only when prefs is null: this list's mode, then the service's, then
    // OFF.
    Playlist.RepeatMode loadedMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      String loadedModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      loadedMode = Playlist.RepeatMode.valueOf(loadedModeName);
    }

    if (loadedMode == null)
    {
      if (playlist != null)
        loadedMode = playlist.repeatMode;
      else if (audioService != null)
        loadedMode = audioService.getRepeatMode();
      else
        loadedMode = Playlist.RepeatMode.OFF;
    }

    return loadedMode;
  }

  private Playlist.ShuffleMode loadShuffleMode()
  {
    // Same scheme under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
    Playlist.ShuffleMode loadedMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      String loadedModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      loadedMode = Playlist.ShuffleMode.valueOf(loadedModeName);
    }

    if (loadedMode == null)
    {
      if (playlist != null)
        loadedMode = playlist.shuffleMode;
      else if (audioService != null)
        loadedMode = audioService.getShuffleMode();
      else
        loadedMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return loadedMode;
  }

  private void postTrackInfo(final AudioItem item, final StreamInfo info)
  {
    // Clears the fetch state at once, then posts the dialog switch to the main thread.
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if (info != null && info != StreamInfo.empty())
          {
            // Live item info: with song title "Tune" on item "Radio" the title reads "Radio", a
            // blank line, then "Tune"; without a song title it is just the item title.
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
              trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }

            // Each statistic is formatted through its own string resource with the listener counts
            // and bitrate from the stream info.
            String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            // Five lines: online or offline (a non-zero status means online), current and unique
            // listeners, peak, maximum, then bitrate.
            trackInfoShoutcast =
                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                    currentListeners + lineSep +
                    peakListeners + lineSep +
                    maxListeners + lineSep +
                    bitrate;
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream info carries no artist, album or year, so those rows are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_SHOW_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  private void showRefreshProgress()
  {
    // The spinner can only be shown once the menu exists; until then the request is remembered and
    // onCreateOptionsMenu honors it.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress()
  {
    // Clears a deferred request too, so a later menu build does not show a stale spinner.
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);

    startProgressWhenReady = false;
  }

  private void startBlinking()
  {
    if (blinker != null)
      blinker.start();
  }

  private void stopBlinking()
  {
    // Restores visibility because the blinker may have stopped on its invisible phase.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress()
  {
    // Sets the seek bar and current time back to the start, looking up the seek bar if onStop
    // dropped it.
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTime("0:00");
  }

  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Exactly one of play and pause is visible; pause shows only while playing and the service is
    // on this playlist.
    boolean isPlayingCurrent = (isPlaying && isPlayingCurrentPlaylist());

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlayingCurrent)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlayingCurrent)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    // Sequential and any unknown mode reset the icon and tint it inactive; SHUFFLE only switches
    // the tint to active.
    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String msg)
  {
    if (msg != null && msg.length() > 0)
    {
      // One Toast is reused so rapid toggles replace the text instead of queuing several messages.
      if (toast == null)
        toast = Toast.makeText(Audio166109.this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode newMode, String msg)
  {
    Playlist audioServicePlaylist;
    // Applies the mode to this list and, separately, to the service's list, so both follow the
    // change even when they are different objects.
    if (playlist != null)
    {
      playlist.shuffleMode = newMode;

      if (newMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    if (audioService != null)
      audioServicePlaylist = audioService.getPlaylist();
    else
      audioServicePlaylist = null;

    if (audioServicePlaylist != null)
    {
      audioServicePlaylist.shuffleMode = newMode;

      if (newMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service list is shuffled separately only when playlist is null or hasSameOrder
        // reports a difference.
        if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
          audioServicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(newMode);

    // commit writes synchronously, so loadShuffleMode sees the new value at once.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon; both are
      // active-tinted, while OFF and unknown modes are inactive.
      switch (repeatMode)
      {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
  {
    // The service, this list, the indicator and the stored preference are updated together so
    // later loadRepeatMode calls agree with what plays.
    if (audioService != null)
      audioService.setRepeatMode(newMode);

    if (playlist != null)
      playlist.repeatMode = newMode;

    updateRepeatIndicator(newMode);

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  private void setCurrentTime(String time)
  {
    // The time and title setters look their views up lazily, so they work again after onStop drops
    // the references.
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  private void setTrackTitle(String title)
  {
    // statusText is recorded even when no title view is found, so it can still be saved and
    // compared.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  private void playTrack(int index)
  {
    // Moves this list's cursor, then takes the item through the adapter; nothing is played without
    // an adapter, a valid item or a service reference.
    if (playlist != null)
      playlist.setCurrentIndex(index);

    PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (plistAdapter != null) ? (AudioItem) plistAdapter.getItem(index) : null;
    if (item != null && audioService != null)
    {
      // The service gets this screen's list before the play intent, so the index refers to this
      // same list.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, index);
      startService(intent);

      // Cleared so the next updateSeekBar sets the title from the service.
      trackTitleView = null;
      // With a stale reference after a disconnect, the same intent is used to bind again; when
      // bound, the controls refresh at once.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void savePosition()
  {
    if (layoutManager != null)
    {
      // First fully visible row, or 0 when none is fully visible and the call reports -1.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            // Also stores the playback state name and current track index of this list.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void updateSeekBar()
  {
    // Looks the seek bar up again each time, because onStop clears it and the controls layout is
    // inflated from a stub.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Enabled only while the service plays this list; otherwise the bar is disabled and left as
      // it is.
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          // Progress is in the service's position units, with max set to the track duration; -1
          // for position or duration shows "0:00".
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());

          int pos = audioService.getPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTime(TimeFormatter.format(duration));
          else
            setTotalTime("0:00");

          // While playing, progressUpdater takes over with one-second ticks.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service is on this list; the time label follows
        // the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public final void onProgressChanged(SeekBar seekBar_, int progress_, boolean fromUser_)
          {
            if (fromUser_ && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress_);

              setCurrentTime(TimeFormatter.format(progress_));
            }
          }

          public final void onStartTrackingTouch(SeekBar seekBar_)
          {
          }

          public final void onStopTrackingTouch(SeekBar seekBar_)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  private void savePlaylist()
  {
    // The playlist is handed over through the manager's static slot because the intent carries
    // only the file name.
    Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio166109_PlaylistManager.class);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, "Audio166109_playlist.json");
    Audio166109_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onTrackSelected(int position)
  {
    // Negative positions are ignored.
    if (position >= 0)
      playTrack(position);
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Menu items use the action as group id and the row position as item id, which
    // onContextItemSelected reads back. No menu is built for an invalid position.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices with phone service.
      if (showRingtoneAction && hasTelephony())
        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

      if (showNotificationAction)
        menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

      if (showAlarmAction)
        menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

      if (showShareAction)
        menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for the refusal toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    String name;
    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  /**
   * Registered in onStart for the set-ringtone complete and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (ACTION_SET_RINGTONE_COMPLETE.equals(action))
      {
      }
      else if (ACTION_SET_RINGTONE_ERROR.equals(action))
      {
      }
    }
  }

  /**
   * Handles the manager's replies. LOADED and EXPANDED install the delivered list and keep the
   * service in step, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (PLAYLIST_LOADED_ACTION.equals(action))
      {
        Playlist loadedPlaylist;
        // Evaluated against the old list before it is replaced: true when the service has no list
        // or holds the same playlist as this screen did.
        boolean playingCurrentTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // The manager's static slot holds the loaded list; a null slot leaves the screen
        // unchanged.
        loadedPlaylist = Audio166109_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Position and state are carried over before refreshList, so the rows show the right
          // current track.
          setTrackOnPlaylist(playlist);

          refreshList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // A loaded list is saved back at once, which records it with the current modes.
          savePlaylist();
          if (playingCurrentTrack)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();
        }
      }
      else if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
      {
        // No usable saved list: build one by expanding the resources.
        startPlaylistExpand();
      }
      else if (PLAYLIST_EXPANDED_ACTION.equals(action))
      {
        Playlist loadedPlaylist;
        boolean playingCurrentTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        loadedPlaylist = Audio166109_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          setTrackOnPlaylist(playlist);

          refreshList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // Unlike the loaded case, this does not call savePlaylist; the expansion request asked
          // the manager to save.
          if (playingCurrentTrack)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshProgress();
      }
      else if (PLAYLIST_SAVED_ACTION.equals(action))
      {
      }
      else if (PLAYLIST_ERROR_ACTION.equals(action))
      {
        String statusStr = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
        if (statusStr != null)
        {
          // valueOf throws if the status name is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Applies the service's broadcasts to the controls; every broadcast is ignored unless the
   * service plays this screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (isPlayingCurrentPlaylist())
      {
        if (ACTION_AUDIO_SERVICE_STATE_CHANGE.equals(action))
        {
          String stateName = intent.getStringExtra(EXTRA_PLAYER_STATE);
          intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

          switch (AudioService.PlaybackState.valueOf(stateName))
          {
            // Preparing shows the new title and the pause button and starts the time at "0:00".
            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());

              updatePlayPauseButtons(true);
              stopBlinking();

              if (seekBar != null)
                seekBar.setProgress(0);

              setCurrentTime("0:00");
              break;
            // Stopped blanks the title unless it already shows the no-track placeholder.
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlinking();

              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");

              break;
            // Playing re-reads position and duration, restarting the one-second updates.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            // Paused blinks the current time.
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            default:
              break;
          }

          // Rows are redrawn after any state change so the current row shows its new state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if (ACTION_AUDIO_SERVICE_POSITION_CHANGE.equals(action))
        {
          if (seekBar != null)
          {
            // A missing position extra reads as 0.
            int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          }
        }
        else if (ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action))
        {
          String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
          // Empty or null text shows the no-track placeholder; a text arriving while the service
          // is stopped and the title is not that placeholder is blanked instead.
          if (nowPlayingText != null && nowPlayingText.length() != 0)
          {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
              nowPlayingText = "";
          }
          else
          {
            nowPlayingText = getString(R.string.no_track);
          }

          setTrackTitle(nowPlayingText);
        }
        else if (ACTION_AUDIO_SERVICE_TRACK_CHANGE.equals(action))
        {
        }
        else if (ACTION_AUDIO_SERVICE_ERROR.equals(action))
        {
          // Errors replace the title; a broadcast without a message changes nothing.
          String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

          if (errorMessage != null)
            setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass that brings each track's cache record in line with the player and the files on
   * disk, returning whether any record changed so onPostExecute can redraw.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute; it is read without a null check.
     */
    Audio166109 owner;

    protected final Object doInBackground(Object[] params_)
    {
      String url;
      AudioItem playerItem;
      AudioItem trackItem;
      CacheItem cacheItem;
      CacheItem.CacheState cacheState;

      boolean isThisItemPlaying;
      boolean changed;

      // Runs only with a list and a bound cache service; otherwise it reports no change.
      if (owner.playlist != null && owner.audioCacheService != null)
      {
        boolean removeStale = CacheSettings.isRemoveStale();
        boolean autoDownload = CacheSettings.isAutoDownload();

        if (owner.audioService != null)
        {
          boolean playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service is on another list, the empty item stands in as the playing item.
          if (playlistIsPlaying)
            playerItem = owner.audioService.getCurrentItem();
          else
            playerItem = AudioItem.empty();

          int size = owner.playlist.size();
          changed = false;
          // The loop checks isCancelled on every track so onStop's cancel ends it early.
          for (int index = 0; index < size && !isCancelled(); index++)
          {
            trackItem = owner.playlist.getItem(index);

            if (trackItem != null)
            {
              url = trackItem.uri;
              isThisItemPlaying = trackItem.isSameAs(playerItem);

              // Only tracks the cache service knows about have their records checked and corrected
              // here.
              if (owner.audioCacheService.hasItem(url))
              {
                cacheItem = owner.audioCacheService.getItem(url);
                // The downloaded flag is kept only while stale removal is on and the file is
                // present.
                if (cacheItem.downloaded && !(removeStale && owner.isCachedFilePresent(url)))
                {
                  owner.audioCacheService.setItemDownloaded(url, false);
                  changed = true;
                }

                cacheState = cacheItem.state;

                // With auto-download on, queued items are downloaded again, except live streams
                // and items that cannot be downloaded.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                {
                  if (trackItem.isDownloadable() && !trackItem.source.isLive())
                  {
                    owner.audioCacheService.downloadItem(trackItem.uri, false, false);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                {
                  // Reset items marked as playing that no longer are
                  if (!playlistIsPlaying || !isThisItemPlaying)
                  {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The playing track is marked STREAMING or PLAYING while the service plays, and
              // PAUSED while it is paused.
              if (playlistIsPlaying && isThisItemPlaying)
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming())
                  {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (owner.audioService.isPaused())
                {
                  owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Make sure the downloaded states are still valid.
          int size = owner.playlist.size();
          changed = false;
          for (int index = 0; index < size && !isCancelled(); index++)
          {
            trackItem = owner.playlist.getItem(index);

            if (trackItem != null)
            {
              url = trackItem.uri;
              if (owner.audioCacheService.hasItem(url) && owner.audioCacheService.getItem(url).downloaded
                  && !(removeStale && owner.isCachedFilePresent(url)))
              {
                owner.audioCacheService.setItemDownloaded(url, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (owner.playlist != null)
        {
          AudioCacheService audioCacheService = owner.audioCacheService;
        }
        changed = false;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws only when the pass finished, changed something and the list still exists.
     */
    protected final void onPostExecute(Object param)
    {
      if (!isCancelled() && (Boolean) param && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Ticks once a second while the service plays: it reads the position, updates the bar and label,
   * and reschedules itself only while isPlaying holds, so the loop ends on pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            // A position of -1 is passed on, and the seek bar clamps it to its minimum.
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  // Blinker
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    // Each tick flips the current time's visibility and then the phase, so the time flashes while
    // playback is paused.
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });
}
