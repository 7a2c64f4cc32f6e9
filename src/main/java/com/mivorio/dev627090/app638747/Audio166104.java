package com.mivorio.dev627090.app638747;

import android.Manifest;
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
import android.text.format.DateUtils;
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
 * Activity that is its own click listener for the control bar and its own track-select and
 * context-menu listener for the PlaylistAdapter rows built in updateList.
 */
public class Audio166104
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackSelectListener,
               PlaylistAdapter.TrackContextMenuListener
{
  /**
   * Theme id, -1 until onCreate resolves it through AppTheme; the share paths pass it to
   * AppTheme.getAppName to build a fallback message.
   */
  int appTheme = -1;
  
  private static boolean initialized = true;
  /**
   * Shared across instances; isParentReachable asks it whether a parent activity can be reached
   * for the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  /**
   * Background reconciliation of cache records with the playlist; onStop cancels it and drops the
   * reference.
   */
  private CacheSyncTask cacheSyncTask;
  private int toolbarColor;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing so it can be saved
   * in instance state and compared against the no_track string when playback stops.
   */
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when the track resources need expanding by the playlist manager service; it decides
   * between loading and building in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved and restored
   * with instance state.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a refresh-progress request made before the options menu existed, so
   * onCreateOptionsMenu can apply it once refreshItem is known.
   */
  private boolean progressPending;
  private MenuItem refreshItem;

  /**
   * Content view of the track info dialog (id 2), kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog; reset to 0 for each new track and reapplied by a
   * post in onPrepareDialog after recreation.
   */
  int trackInfoScrollY;

  /**
   * Text for the track info dialog sections, written by fillTrackInfo, shown by onPrepareDialog
   * and carried through instance state so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose info is being fetched while the progress dialog (id 3) is up; null when no fetch
   * is pending. Saved as a parcelable so a recreated activity restarts the fetch.
   */
  AudioItem pendingTrack;
  /**
   * Fetch currently running for the track info dialog. Both listeners report errors only while
   * this is non-null, so nulling it on cancel keeps a late failure from opening the dialog.
   */
  TrackInfoTask trackInfoTask;
  /**
   * True while the track info dialog should be visible; cleared by the dialog's OK button and by
   * cancelling it, and saved across recreation.
   */
  boolean showingTrackInfo;
  /**
   * When a live track's URI equals this value, onPrepareDialog skips the MetadataTask and opens
   * the info dialog with empty stream info. onCreate restores it from saved state.
   */
  volatile String lastFailedUrl;
  
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;
  
  /**
   * Pending set-as request: type 1, 2 or 3 (ringtone, notification, alarm), the same values used
   * as context menu group ids and permission request codes; -1 means nothing pending.
   */
  private int pendingType = -1;
  /**
   * Track index that belongs to pendingType; -1 when nothing is pending. Both are saved across
   * recreation because permission screens can outlive the activity.
   */
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * Single toast reused by showToast so a quick series of mode changes replaces the text instead
   * of queueing several toasts.
   */
  private Toast toast = null;
  /**
   * Replaced by applyColors, which onCreate calls before the controls are first painted.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * Feature switches: each one decides whether its context menu entry is added and whether
   * selecting it does anything.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInMenu = true;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * Phase of the blink of the current-time view; flipped on each blinkTimer tick.
   */
  private boolean blinkOn = false;
  private SeekBar seekBar;
  /**
   * Set by audioConnection when the service connects and cleared on disconnect or in onStop after
   * unbindService.
   */
  private boolean audioServiceBound = false;
  private boolean cacheServiceBound = false;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private Playlist playlist;
  private CacheLoader cacheLoader;
  /**
   * Marks a bindService call that has not yet connected, so onStart and playTrack do not bind
   * twice; onStop clears it together with audioServiceBound.
   */
  private boolean bindRequested = false;
  /**
   * When true, the first service connection or list update starts track 0; onCreate sets it to
   * false.
   */
  private boolean pendingAutoPlay;
  /**
   * Created with the activity, so it posts to the main thread; task callbacks use it to touch
   * dialogs.
   */
  private final Handler handler = new Handler();
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Display rotation read in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Sets the active and inactive colors and paints the player controls with them. When color is -1,
   * the primary color of the toolbar theme is used; with no toolbar theme, activeColor keeps its
   * previous value. inactiveColor equals activeColor unless a toolbar theme provides one.
   */
  private void applyColors(int color)
  {
    // Set up drawable colors
    if (color == -1)
    {
      // Default to the primary color in the toolbar theme (if any)
      int toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbar != 0)
        activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbar));
    }
    else
    {
      activeColor = color;
    }

    inactiveColor = activeColor;

    // Derive the inactive color from the toolbar theme (if any)
    int toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (toolbar != 0)
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar), activeColor);

    // Update any drawables that need to be set up here
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView track = (TextView) findViewById(R.id.track_title);
    if (track != null)
      track.setTextColor(activeColor);

    TextView current = (TextView) findViewById(R.id.time_current);
    if (current != null)
      current.setTextColor(activeColor);

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    
    if (indicator_shuffle != null)
      indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
    
    if (indicator_repeat != null)
      indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    TextView total = (TextView) findViewById(R.id.time_total);
    
    if (total != null)
      total.setTextColor(activeColor);
  }

  /**
   * Reads the persisted modes rather than the playlist fields and repaints both indicators; called
   * after a playlist arrives and after the audio service connects.
   */
  private void applyModeIndicators()
  {
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    updateShuffleIndicator(shuffleMode);

    Playlist.RepeatMode repeatMode = getRepeatMode();
    updateRepeatIndicator(repeatMode);
  }

  /**
   * Static and given the activity explicitly so CacheSyncTask can call it from its worker thread.
   * True only when a cache service is held, the URL is non-empty and the file at the service's
   * path for it exists; a null or empty URL gives false without asking the service.
   */
  private static boolean hasCachedFile(Audio166104 activity, String url)
  {
    if (activity.cacheService != null && url != null && url.length() > 0)
    {
      String path = activity.cacheService.getItemPath(url);
      File file = new File(path);
      return file.exists();
    }

    return false;
  }

  /**
   * Builds the share text for one track: the title, then the non-empty parts of artist, album and
   * year in parentheses, then the URI when it is shareable, all wrapped in the listening_to
   * string.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String now_playing = "";

    if (item != null)
    {
      String title = item.title;

      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean has_artist = artist != null && artist.length() > 0;
        boolean has_album = album != null && album.length() > 0;
        boolean has_year = year != null && year.length() > 0;

        // Worked example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)";
        // with only a title the parentheses are left out.
        if (has_artist || has_album || has_year)
        {
          now_playing += title;
          now_playing += " (";

          if (has_artist)
          {
            now_playing += artist;

            if (has_album)
              now_playing += ", " + album;

            if (has_year)
              now_playing += ", " + year;
          }
          else if (has_album)
          {
            now_playing += album;

            if (has_year)
              now_playing += ", " + year;
          }
          else if (has_year)
          {
            now_playing += year;
          }

          now_playing += ")";
        }
        else
        {
          now_playing += title;
        }

        // The shareable URI goes after a space so it stays separate from the title block.
        if (item.hasShareableUri())
        {
          if (now_playing.length() > 0)
            now_playing += " ";

          now_playing += item.uri;
        }
      }
      else
      {
        // Without a title the text is the URI alone, and here it is used without the
        // hasShareableUri check.
        String url = item.uri;
        boolean has_url = url != null && url.length() > 0;

        if (has_url)
          now_playing += item.uri;
      }
    }

    // The assembled text is empty when item is null or has neither title nor URI; the resource
    // string is formatted with it either way.
    return getString(R.string.listening_to, now_playing);
  }

  /**
   * Second step of setting a track as a sound, after write-settings access is known. It stores the
   * request in pendingType and pendingTrackIndex, then needs WRITE_EXTERNAL_STORAGE: when granted
   * it calls setAs at once, otherwise it asks for the permission and onRequestPermissionsResult
   * finishes the job.
   */
  private void handleSetAsRequest(final int type, int trackIndex)
  {
    pendingType = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system advises a rationale, an explanation dialog comes first; only its OK button
      // goes on to the permission request, while Cancel or back clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String rationale = getString(R.string.file_save_permission_request);

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The request code is the pending type (1, 2 or 3), which
                // onRequestPermissionsResult maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(Audio166104.this, permissions, pendingType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              case DialogInterface.BUTTON_NEUTRAL:
              default:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        showPermissionDialog(rationale, clickListener, cancelListener);
      }
      else
      {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String[] permissions = new String[] { permission };
        // Same mapping as above: the type doubles as the request code, so type 2 returns to
        // onRequestPermissionsResult as requestCode 2 and sets a notification sound.
        ActivityCompat.requestPermissions(this, permissions, type);
      }
    }
    else
    {
      // pendingTrackIndex was set from trackIndex at the top, so this acts on the requested track;
      // other type values do nothing but still clear the pending state below.
      switch (type)
      {
        case 1:
          setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to read the saved playlist JSON; the outcome arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is forwarded unchanged: onCreate
   * passes 0 when track info is pending or showing and one day otherwise, onRestart one day.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.action.LOAD",
        null,
        this,
        Audio166104_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                    "Audio166104_playlist.json");

    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAge);

    startService(intent);
  }

  /**
   * Starts the given row in the audio service. The local playlist's current index moves even when
   * the service is absent, but the play intent needs both an adapter item at that index and a held
   * service.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;

    if (item != null)
    {
      if (audioService != null)
      {
        // The whole local playlist is handed to the service first, so the TRACK_INDEX extra
        // indexes into this activity's list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes the next updateControls look it up again and reload
        // the now-playing text from the service.
        titleView = null;

        // While unbound the controls cannot be refreshed yet; audioConnection calls updateControls
        // when the binding connects, and bindRequested keeps onStart from binding again.
        if (!audioServiceBound)
        {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateControls();
        }
      }
    }
  }

  /**
   * Fills the track info fields for dialog 2. With real stream info the title gains the current
   * song and a status block lists online state, listeners, peak, maximum and bitrate; otherwise
   * only the item's own title and description are used.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
  {
    // Compared by reference with the value StreamInfo.empty() returns, so the empty placeholder
    // counts as no stream info.
    if (streamInfo != null && streamInfo != StreamInfo.empty())
    {
      String separator = System.getProperty("line.separator");

      if (streamInfo.getSongTitle().length() > 0)
      {
        // Two line separators put a blank line between the item title and the song title.
        trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }

      String shoutcast;

      // A non-zero status counts as online; zero shows the offline text.
      if (streamInfo.status != 0)
        shoutcast = getString(R.string.metadata_status_online);
      else
        shoutcast = getString(R.string.metadata_status_offline);

      shoutcast += separator;
      shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
      shoutcast += separator;
      shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
      shoutcast += separator;
      shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
      shoutcast += separator;
      shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);

      trackInfoShoutcast = shoutcast;

    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // Artist, album and year are always cleared here, so onPrepareDialog hides those sections for
    // any track filled by this method.
    trackInfoAlbum = "";
    trackInfoArtist = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Asks the manager service to rebuild the playlist from the track resource arrays and save it
   * afterwards, showing refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
   * hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio166104_PlaylistManager.class);

    // An empty playlist carrying key, fill mode, the persisted modes and owner class is set as the
    // manager's current playlist before the service starts. Unlike the non-expandable path in
    // onCreate, no withResources call is made; the resource array ids travel in the intent
    // instead.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); 
    expander.key = "Audio166104/playlist_638747_627090_166104";
    expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;

    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio166104_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio166104_track_files);

    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio166104_track_titles);

    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio166104_track_descriptions);

    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio166104_track_types);

    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                    "Audio166104_playlist.json");

    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Reads REPEAT_MODE from the shared "AudioActivity" preferences with OFF as the default, so the
   * playlist and service fallbacks below are reached only when no preferences object is returned.
   * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      String mode_name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(mode_name);
    }

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  /**
   * Same pattern as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as the default; the fallback
   * chain runs only when the preferences object is null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      String mode_name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(mode_name);
    }

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Saves the first fully visible row (0 when none is fully visible) to this activity's own
   * preferences, plus playback state and current track when a playlist exists; updateList scrolls
   * back to listIndex. Nothing is written while layoutManager is null.
   */
  private void savePreferences()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == RecyclerView.NO_POSITION)
        index = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor edit = prefs.edit();

        if (edit != null)
        {
          edit.putInt("listIndex", index);

          if (playlist != null)
          {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are on disk before the refresh in
          // onOptionsItemSelected starts expanding.
          edit.commit();
        }
      }
    }
  }

  /**
   * True only when the service holds a playlist that isSamePlaylist matches against this
   * activity's playlist; it gates the broadcast handling, the seek bar and the prev and next
   * buttons.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());    
  }

  /**
   * Hands a track to SetRingtoneService. It checks in order: external storage mounted, playlist
   * present, index valid and item found, item not a live stream, and for ringtones that the device
   * has a phone radio; each failure shows its own long toast instead.
   */
  private void setAs(final int trackIndex, final int type)
  {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item != null)
        {
          if (item.source.isLive())
          {
            String message = getString(R.string.unable_to_set_live_stream,
                getTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else
          {
            // Only ringtones need a phone-capable device: TYPE_NOTIFICATION passes on a Wi-Fi-only
            // tablet, while TYPE_RINGTONE there gets the unable_to_set_ringtone_on_wifi toast.
            if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE)
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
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
      String message = getString(R.string.unable_to_set_no_external_storage,
          getTypeName(type));

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Settings.System.canWrite exists from API 23; earlier versions report true without asking.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);

    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as phone capable; otherwise any phone type except
   * PHONE_TYPE_NONE does.
   */
  private boolean isPhoneCapable()
  {
    boolean isPhone = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    if (tm != null)
    {
      int type = tm.getPhoneType();
      isPhone = type != TelephonyManager.PHONE_TYPE_NONE;
    }

    return isPhone;
  }

  /**
   * False for a null URL and for the URL recorded as lastFailedUrl.
   */
  private boolean isNotLastFailed(String url)
  {
    return url != null && !url.equals(lastFailedUrl);
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException, so callers must pass one of the three constants.
   */
  private String getTypeName(int type)
  {
    String name;

    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  /**
   * SHUFFLE keeps the current drawable and switches to the active tint; SEQUENTIAL and any other
   * mode restore the shuffle drawable with the inactive tint. Nothing happens when the indicator
   * is absent from the layout.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (indicator != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to both playlists, repaints the indicator, persists PLAYLIST_MODE and
   * shows the optional message. Turning shuffle on reshuffles the local playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist service_playlist = null;

    if (audioService != null)
      service_playlist = audioService.getPlaylist();

    if (service_playlist != null)
    {
      service_playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service playlist is reshuffled only when its order differs from the freshly shuffled
        // local one, so a service already holding a playlist in that same order keeps it instead
        // of being shuffled a second time.
        boolean same_tracks = playlist != null && service_playlist.hasSameOrder(playlist);

        if (!same_tracks)
          service_playlist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * OFF and unknown modes show the plain repeat icon in the inactive tint, ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicator != null)
    {
      switch (mode)
      {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode through its setter while the local playlist field is written
   * directly; the indicator, the persisted REPEAT_MODE and the optional toast follow.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Both buttons share clickListener, which tells them apart by the which argument; cancelListener
   * covers the back key and touches outside the dialog.
   */
  private void showPermissionDialog(String rationale,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

    builder.setMessage(rationale)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Empty or null messages are ignored; otherwise the one reused toast gets the new text and is
   * shown again.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Called from task callbacks. The task and pending track are cleared at once, and the dialog
   * work is posted to the main-thread handler.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
  {
    trackInfoTask = null;
    pendingTrack = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The progress dialog is removed, not just dismissed, so the next showDialog(3) builds a
          // new one; showDialog(2) then triggers onPrepareDialog, which reads the fields filled
          // here.
          removeDialog(3);
          fillTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNotLastFailed(item.uri);
        }
      });
    }
  }

  /**
   * Posted by onPrepareDialog(3) when no track is pending; it swaps the progress dialog for an
   * info dialog filled from an empty item and empty stream info.
   */
  private static class ClearTrackRunnable
      implements Runnable
  {
    private Audio166104 activity;

    public ClearTrackRunnable(Audio166104 parent)
    {
      activity = parent;
    }

    public void run()
    {
      activity.removeDialog(3);
      activity.pendingTrack = null;
      activity.fillTrackInfo(AudioItem.empty(), StreamInfo.empty());
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
  }

  /**
   * Shows the failed track's own title and description with no stream details after a fetch error;
   * removing dialog 3 first keeps the progress spinner from staying on screen.
   */
  private static class ShowErrorRunnable
      implements Runnable
  {
    private Audio166104 activity;
    private AudioItem item;

    public ShowErrorRunnable(Audio166104 parent, AudioItem failed)
    {
      activity = parent;
      item = failed;
    }

    public void run()
    {
      activity.removeDialog(3);
      activity.showTrackInfo(item, StreamInfo.empty());
    }
  }

  /**
   * Receives the outcome of a MetadataTask for a live stream. Success opens the info dialog with
   * the stream details; errors go through ShowErrorRunnable only while trackInfoTask is still set,
   * so a fetch already cancelled by the user stays silent. The url and code arguments are not
   * used.
   */
  private static class MetadataListener
    implements MetadataTask.LoadListener
  {
    private AudioItem item;
    private Audio166104 activity;

    public MetadataListener(Audio166104 parent, AudioItem track)
    {
      activity = parent;
      item = track;
    }

    public void onLoaded(final StreamInfo streamInfo)
    {
      activity.showTrackInfo(item, streamInfo);
    }

    public void onError(String url, int code)
    {
      if (activity.trackInfoTask != null)
      {
        activity.trackInfoTask = null;
        activity.pendingTrack = null;

        if (activity.handler != null)
          activity.handler.post(new ShowErrorRunnable(activity, item));
      }
    }
  }

  /**
   * Receives the outcome of an AssetInfoTask or RemoteInfoTask; like MetadataListener, an error is
   * reported only while trackInfoTask is set.
   */
  private static class TrackInfoListener
    implements TrackInfoCallback
  {
    private AudioItem item;
    private Audio166104 activity;

    public TrackInfoListener(Audio166104 parent, AudioItem track)
    {
      activity = parent;
      item = track;
    }

    public void onError()
    {
      if (activity.trackInfoTask != null)
      {
        activity.trackInfoTask = null;
        activity.pendingTrack = null;

        if (activity.handler != null)
          activity.handler.post(new ShowErrorRunnable(activity, item));
      }
    }
    
    public void onTrackInfo(final TrackInfo trackInfo)
    {
      // A null result means the file could not be read. The tags are not shown here.
      if (trackInfo == null)
        onError();
      else
        activity.showTrackInfo(item, StreamInfo.empty());
    }
  }

  /**
   * Puts the seek bar and current time back to zero, looking up the seek bar first if onStop
   * dropped it.
   */
  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTime("0:00");
  }

  /**
   * Swaps the refresh item's icon for an indeterminate progress view. Before the options menu
   * exists there is no item, so the request is kept in progressPending and replayed by
   * onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }

  /**
   * Restores the refresh icon and drops any deferred request, so a later menu creation does not
   * show progress again.
   */
  private void hideRefreshProgress()
  {
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, (View) null);

    progressPending = false;
  }

  /**
   * Each tick flips the current-time view between visible and invisible, blinking the time while
   * playback is paused; ticks before the view is found change nothing.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Starts only once the current-time view is known; the view is forced visible at the start of
   * the blink.
   */
  private void startBlink()
  {
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The view is left visible whatever phase the blink stopped in.
   */
  private void stopBlink()
  {
    if (blinkTimer != null)
      blinkTimer.stop();
    if (currentTimeView != null)
      currentTimeView.setVisibility(View.VISIBLE);
  }

  /**
   * Background pass that brings the cache service's records in line with the playlist and the
   * player. It returns a Boolean that onPostExecute uses to redraw the list.
   */
  final class CacheSyncTask
      extends AsyncTask
  {
    Audio166104 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean cache_changed = false;

      if (activity.playlist != null && activity.cacheService != null)
      {
        boolean deleteUnused = CacheSettings.isRemoveStale();
        boolean startQueued = CacheSettings.isAutoDownload();

        if (activity.audioService != null)
        {
          boolean same_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, no item is treated as current, because each
          // one is compared against an empty item.
          AudioItem currentItem = same_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();

          for (int i=0; i<count; ++i)
          {
            // Cancellation is checked before every item, so onStop's cancel(true) ends the loop
            // promptly.
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
              String url = item.uri;
              boolean is_current = item.isSameAs(currentItem);

              // Check existing cache items

              if (activity.cacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);

                if (cacheItem.downloaded)
                {
                  // A record marked downloaded keeps that mark only when the remove-stale setting
                  // is on and the cached file exists; in any other case it is marked not
                  // downloaded and the change flag is set.
                  if (deleteUnused && hasCachedFile(activity, url))
                  {
                    // OK
                  }
                  else
                  {
                    activity.cacheService.setItemDownloaded(url, false);
                    cache_changed = true;
                  }
                }

                CacheItem.CacheState status = cacheItem.state;

                // Queued records start downloading when auto-download is on, with the same call
                // the download menu item uses, but only for downloadable, non-live items.
                if (startQueued && status == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.source.isLive())
                    activity.cacheService.downloadItem(item.uri, false, false);
                }
                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                {
                  // A record still marked PLAYING or STREAMING is set to STOPPED unless it is the
                  // track the service is on for this playlist.
                  if (!same_playlist || !is_current)
                  {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    cache_changed = true;
                  }
                }
              }

              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; this runs even when the cache service has no record for its URL yet.
              if (same_playlist && is_current)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                    cache_changed = true;
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                    cache_changed = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  cache_changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without an audio service only the downloaded marks are checked; playback states are
          // left alone.
          int count = activity.playlist.size();

          for (int i=0; i<count; ++i)
          {
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
                String url = item.uri;

              // Check existing cache items

              if (activity.cacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);

                if (cacheItem.downloaded)
                {
                  if (deleteUnused && hasCachedFile(activity, url))
                  {
                    // OK
                  }
                  else
                  {
                    activity.cacheService.setItemDownloaded(url, false);
                    cache_changed = true;
                  }
                }
              }
            }
          }
        }

      }
      else
      {
        if (activity.playlist != null)
        {
          AudioCacheService cacheService = activity.cacheService;
        }
      }

      return new Boolean(cache_changed);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The adapter is redrawn only when something changed and the task was not cancelled
      // meanwhile.
      Boolean cache_changed = (Boolean) result;

      if (!isCancelled() && cache_changed)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Shows the current playlist: the first call creates the PlaylistAdapter with this activity as
   * its listeners, later calls swap the playlist into the existing adapter. It then scrolls to the
   * row saved by savePreferences and handles a pending auto-play.
   */
  private void updateList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166104);
        recyclerView.setAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
          adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
        int firstIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null)
          layoutManager.scrollToPosition(firstIndex);
      }

      if (pendingAutoPlay && playlist != null && audioService != null)
      {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

        // Auto-play starts track 0 only when the service is stopped, or paused on a different
        // playlist; the flag is cleared either way once playlist and service exist.
        if (audioService.isStopped() || (audioService.isPaused() && !same))
          playTrack(0);

        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Hands a newly loaded or expanded playlist to the audio service while keeping its place. When
   * the service is on some other playlist that is not the same as savedPlaylist, it returns early
   * and the service keeps what it plays.
   */
  private void mergePlaylist(Playlist savedPlaylist)
  {
    if (audioService != null && savedPlaylist != null)
    {
      Playlist currentPlaylist = audioService.getPlaylist();

      if (currentPlaylist != null)
      {
        Playlist.reset();

        // Check if we're currently playing this activity's playlist

        if (!currentPlaylist.isEqualTo(playlist))
        {
          // Only continue if we're playing the "new" saved playlist

          if (!currentPlaylist.isSamePlaylist(savedPlaylist))
            return;

          // We are, so transfer the current index
          int currentIndex = currentPlaylist.getCurrentIndex();

          // The service playlist's index is kept only when its item at that index is the item the
          // service is playing; otherwise the service's current item is searched for in
          // savedPlaylist, first as an item and then by URI.
          if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            // The active track doesn't match
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null)
            {
              // Try to locate the item itself

              currentIndex = savedPlaylist.indexOf(currentItem);

              if (currentIndex == -1)
              {
                // Fall back to matching by URL
                currentIndex = savedPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              // We have no current item, so keep it unset
              currentIndex = -1;
            }
          }

          // Now make sure we have a valid index, if we had one
          if (savedPlaylist.isValidIndex(currentIndex))
          {
            // Example: the service plays the item found at index 5 of the saved list, so
            // savedPlaylist becomes current at 5; when the final index fails isValidIndex,
            // savedPlaylist keeps its own current index.
            savedPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The playback state is copied from the service so the list rows show the real state; with
        // no service playlist this step and the index transfer are skipped.
        savedPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(savedPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Passes the playlist to the manager through its static current playlist, then asks the service
   * to write the JSON file; the PLAYLIST_SAVED broadcast that follows changes nothing here.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.action.SAVE",
        null,
        this,
        Audio166104_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                    "Audio166104_playlist.json");

    Audio166104_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * statusText is set even when the title view is absent, so the text survives into instance
   * state.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;

    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * The view is looked up lazily and kept; a missing view means the text is dropped.
   */
  private void setTotalTime(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Polls the service once a second and copies the position into the seek bar and current time. It
   * reposts itself only while the service reports playing, so the chain ends at pause or stop
   * until updateControls posts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPos = audioService.getPosition();

          // -1 means the service has no position; the time text then shows 0:00.
          if (seekPos != -1)
          {
            seekBar.setProgress(seekPos);
            String text = TimeFormatter.format(seekPos);
            setCurrentTime(text);
          }
          else
          {
            seekBar.setProgress(seekPos);
            String text = "0:00";
            setCurrentTime(text);
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Exactly one of the two buttons is visible: pause only when the argument is true and the
   * service is on this playlist, play in every other case, including playback of some other
   * playlist.
   */
  private void updatePlayPauseButtons(boolean isStreaming)
  {
    boolean audioPlaying = isStreaming && isPlayingThisPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
    {
      if (audioPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (audioPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Re-syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
   * enabled only while the service plays this playlist; in every other case it is just disabled
   * and the other controls are left as they were.
   */
  private void updateControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());

          // The now-playing text is fetched only when the cached title view was cleared, which
          // playTrack and onStop do; otherwise broadcasts keep the title current.
          if (titleView == null)
            setTrackTitle(audioService.getNowPlayingText());

          int position = audioService.getPosition();

          if (position != -1)
          {
            seekBar.setProgress(position);
            String text = TimeFormatter.format(position);
            setCurrentTime(text);
          }
          else
          {
            seekBar.setProgress(0);
            String text = "0:00";
            setCurrentTime(text);
          }

          int total = audioService.getDuration();
          String length;

          // -1 means the duration is unknown, for example for a live stream, so the total shows
          // 0:00 instead of a formatted value.
          if (total != -1)
          {
            length = TimeFormatter.format(total);
            setTotalTime(length);
          }
          else
          {
            length = "0:00";
            setTotalTime(length);
          }
          
          // Starts the once-a-second progress polling; while paused or stopped nothing is
          // scheduled.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only drags by the user seek, and only while the service is still on this playlist;
            // the time label follows the thumb in either case.
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);

              String text = TimeFormatter.format(progress);
              setCurrentTime(text);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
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

  /**
   * Tracks the binding to AudioService. On connect it refreshes the controls, resumes the blink if
   * paused, and settles which playlist object both sides share before any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioServiceBound = true;
      updateControls();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        startBlink();

      if (playlist != null)
      {
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();

          if (servicePlaylist != null && servicePlaylist.size() != 0)
          {
            // When the service already plays this playlist, the activity adopts the service's
            // object, so index, shuffle and state changes made by either side are seen by both,
            // and the adapter is pointed at it.
            if (playlist.isSamePlaylist(servicePlaylist))
            {
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);

              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

              if (adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          }
          else
          {
            // A service with no playlist or an empty one is given the local playlist; a service
            // busy with a different non-empty playlist is left alone.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
          }

          if (pendingAutoPlay)
          {
            playTrack(0);
            pendingAutoPlay = false;
          }
        }
      }

      applyModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      audioServiceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The service object is taken from the binder's serviceReference, and the cache index file
      // for this activity is requested at once.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;
      cacheService.requestLoad("Audio166104_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      cacheLoader = null;
    }
  };

  /**
   * Handles the playlist manager's broadcasts: a loaded playlist is adopted and saved back, a
   * missing one triggers expansion, an expanded one is adopted, and an expansion error ends the
   * refresh progress.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean samePlaylist = false;

        // Worked out before the playlist field is replaced: true when the service has no playlist
        // or is on the old local one, and false whenever audioService is null.
        if (audioService != null)
        {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
            samePlaylist = true;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager passes the playlist through a static field; the persisted modes override
        // whatever modes the stored copy had.
        Playlist savedPlaylist = Audio166104_PlaylistManager.getCurrentPlaylist();

        if (savedPlaylist != null)
        {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          updateList();
          applyModeIndicators();
          savePlaylist();

          // samePlaylist can be true only with a non-null audioService, so the service is pointed
          // at the new object without another null check.
          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateControls();
          // After a reload the blink resumes if the service is paused on this playlist, matching
          // what onServiceConnected does.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlink();
        }
      }
      else if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved copy could be used, so the resources are expanded instead; expandPlaylist asks
        // the manager to save the result afterwards.
        expandPlaylist();
      }
      else if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean samePlaylist = false;

        if (audioService != null)
        {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
            samePlaylist = true;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expanded = Audio166104_PlaylistManager.getCurrentPlaylist();

        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Same adoption as for a loaded playlist, without the save call and the control refresh;
          // a null result still hides the refresh progress below.
          mergePlaylist(playlist);
          updateList();
          applyModeIndicators();

          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshProgress();
      }
      else if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusDesc = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");

        if (statusDesc != null)
        {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes
          // anything here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusDesc);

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

  /**
   * Registered in onStart for the ringtone service's result broadcasts; both actions are accepted
   * without changing anything in this activity.
   */
  public class SetRingtoneReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Mirrors AudioService broadcasts into the controls, but ignores all of them unless the service
   * is playing this activity's playlist.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (isPlayingThisPlaylist())
      {
        if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action))
        {
          String stateDesc = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
          intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateDesc);

          switch (state)
          {
            // A new track is starting: the title comes from the service, pause is shown, the blink
            // stops and progress goes back to zero before the first position arrives.
            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseButtons(true);
              stopBlink();
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTime("0:00");
              break;

            case Playing:
              updateControls();
              updatePlayPauseButtons(true);
              stopBlink();
              break;

            case Paused:
              updatePlayPauseButtons(false);
              startBlink();
              break;

            // On stop the title is cleared unless it already shows the no_track text, so "No
            // track" stays while an old track title disappears.
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlink();
              String stopped = statusText;

              if (stopped != null && !stopped.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
              break;

            default:
              break;
          }

          // Every state change redraws the rows so each row's playback marker follows the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int seekPos = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPos);
            String text = TimeFormatter.format(seekPos);
            setCurrentTime(text);
          }
        }
        else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");

          // An empty text becomes the no_track string. While stopped, any other title is blanked
          // unless it is already the no_track text, matching the Stopped case above.
          if (nowPlaying == null || nowPlaying.length() == 0)
          {
            nowPlaying = getString(R.string.no_track);
          }
          else
          {
            if (audioService != null)
            {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
              {
                String title = statusText;

                if (title != null && !title.equals(getString(R.string.no_track)))
                  nowPlaying = "";
              }
            }
          }

          setTrackTitle(nowPlaying);
        }
        else if ("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");

          // Error messages from the service replace the track title until the next title change.
          if (errorMessage != null)
          {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Negative indexes, such as a row with no adapter position, are ignored.
   */
  @Override
  public void onTrackSelected(int index)
  {
    if (index >= 0)
      playTrack(index);
  }

  /**
   * Builds the long-press menu for one row. The group id carries the action and the item id the
   * track index, and onContextItemSelected reads both back; nothing is added for an invalid index.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);

      if (item != null)
      {
        menu.setHeaderTitle(item.title);

        // Group 6: track info
        menu.add(6,
            index,
            0,
            R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone-capable device, matching the check setAs makes
      // later.
      if (ringtoneEnabled && isPhoneCapable())
      {
        menu.add(1,
            index,
            0,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled)
      {
        menu.add(2,
            index,
            0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled)
      {
        menu.add(3,
            index,
            0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled)
      {
        menu.add(4,
            index,
            0,
            R.string.audio_context_menu_share);
      }
    }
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
    // Asks the shared static checker with the "material" key whether a parent activity can be
    // reached.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. Once
   * access is granted a pending request moves on to the storage permission step; otherwise the
   * pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50: returning from the write-settings screen
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingType != -1 && pendingTrackIndex != -1)
          handleSetAsRequest(pendingType, pendingTrackIndex);
      }
      else
      {
        pendingType = -1;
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

  /**
   * Dispatches the control bar buttons and the two mode indicators; clicks on any other view do
   * nothing here.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Play hands the service the local playlist and starts at its current index, or at 0
          // without a playlist; with no service the click does nothing.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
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
        // While the service plays this playlist it moves tracks; otherwise only the local current
        // index moves and the rows are redrawn to show it.
        if (isPlayingThisPlaylist())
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
        if (isPlayingThisPlaylist())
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
        Playlist.ShuffleMode mode = getShuffleMode();

        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF, each with a toast.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode mode = getRepeatMode();

        switch (mode)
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
        }
      }
    }
  }

  /**
   * Handles the long-press menu: the item id is the track index and the group id the action. Every
   * group listed here counts as handled even when its feature switch is off, so only unknown
   * groups reach super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    int trackIndex = item.getItemId();

    if (trackIndex != -1)
    {
      int type = item.getGroupId();

      switch (type)
      {
        case 1: // ringtone
          if (ringtoneEnabled)
          {
            // Set-as has two permission steps: write-settings access first, through the system
            // settings screen when missing, then storage access in handleSetAsRequest.
            if (canWriteSettings())
            {
              handleSetAsRequest(1, trackIndex);
            }
            else
            {
              requestWriteSettings(1, trackIndex);
            }
          }

          handled = true;
          break;

        case 2: // notification sound
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              handleSetAsRequest(2, trackIndex);
            }
            else
            {
              requestWriteSettings(2, trackIndex);
            }
          }

          handled = true;
          break;

        case 3: // alarm sound
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              handleSetAsRequest(3, trackIndex);
            }
            else
            {
              requestWriteSettings(3, trackIndex);
            }
          }

          handled = true;
          break;

        case 4: // share
          if (shareEnabled)
          {
            Intent sendIntent = null;
            String msg = "";

            if (playlist != null)
            {
              AudioItem any = playlist.getItem(trackIndex);

              if (any != null)
              {
                // The share text uses the same formatting as getNowPlayingText, with the app name
                // as a fallback when it comes back empty.
                msg = getNowPlayingText(any);

                if (msg.length() == 0)
                  msg = getString(R.string.listening_to, AppTheme.getAppName(this, appTheme));

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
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

            if (sendIntent != null)
              startActivity(sendIntent);
          }

          handled = true;
          break;

        case 14: // play
        case 15:
          playTrack(trackIndex);
          handled = true;
          break;

        case 16: // pause
          // Pause, and stop below, act only when the service is on this playlist and the selected
          // row is its current track; the menu entry is still counted as handled.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
          {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }

          handled = true;
          break;

        case 17: // stop
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
          {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }

          handled = true;
          break;

        case 18: // replay from the start
          if (audioService != null && playlist != null)
          {
            boolean changed;

            // Replay on the current track seeks the service to 0 and zeroes the cached progress;
            // on another track only the cached progress is reset, which needs a cache service.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);

              if (cacheService != null)
                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

              changed = true;
            }
            else if (cacheService != null)
            {
              cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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

          handled = true;
          break;

        case 6: // track info
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null)
            {
              track.source.isLive();

              // The progress dialog's onPrepareDialog reads pendingTrack and starts the matching
              // fetch, so the field must be set before showDialog(3).
              pendingTrack = track;
              showDialog(3);
            }
          }

          handled = true;
          break;

        case 12: // download
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(trackIndex);

            // Only downloadable, non-live tracks are downloaded; without a bound cache service the
            // same request is sent to AudioCacheService as an intent through the application
            // context.
            if (track != null && track.isDownloadable() && !track.source.isLive())
            {
              if (cacheService != null)
              {
                cacheService.downloadItem(track.uri, false, false);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          handled = true;
          break;

        case 11: // download and play
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null && track.isDownloadable() && !track.source.isLive())
            {
              if (cacheService != null)
              {
                // Same as the download entry but with autoplay set, both in the direct call's last
                // argument and in the AUTOPLAY extra.
                cacheService.downloadItem(track.uri, false, true);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }

          handled = true;
          break;

        case 13: // stop download
          if (playlist != null && cacheService != null)
          {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null)
              cacheService.cancelDownload(track.uri);
          }

          handled = true;
          break;

        case 19: // delete download
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteItem(track.uri);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", track.uri);
                startService(intent);
              }
            }
          }

          handled = true;
          break;
      }
    }

    if (!handled)
      handled = super.onContextItemSelected(item);

    return handled;
  }

  /**
   * Builds the screen, restores saved state and then gets a playlist: it loads or builds one
   * unless the playlist manager is already busy, in which case the pending broadcast delivers it
   * later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio166104_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated layout keeps its own root id rather than taking the stub's.
      viewStub.setInflatedId(View.NO_ID);

      View inflated = viewStub.inflate();

      if (inflated == null)
        viewStub.setVisibility(View.GONE);
    }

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
    // Rows do not change the RecyclerView's own size, so adapter updates skip relayout of the list
    // itself.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appTheme == -1)
      appTheme = AppTheme.getThemeId(this);

    boolean needTrackInfo = false;

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingType = savedInstanceState.getInt("PendingType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
      // A saved pending track means a fetch was interrupted by recreation; the same track is
      // fetched again when the managed progress dialog is restored and prepared.
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrack != null)
        needTrackInfo = true;
      else
        needTrackInfo = showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null)
        setTrackTitle(statusText);

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingAutoPlay = false;

    // While the manager is loading or expanding, a broadcast will bring the playlist, so nothing
    // is started here.
    if (!Audio166104_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio166104_track_types, R.array.Audio166104_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;

        // maxAge is 0 whenever track info is pending or showing and one day otherwise.
        long maxAge = (showingTrackInfo || needTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      }
      else
      {
        // Non-expandable playlists are built straight from the four resource arrays with the
        // persisted modes and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); 
        expander.key = "Audio166104/playlist_638747_627090_166104";
        expander = expander.withResources(this, R.array.Audio166104_track_files, R.array.Audio166104_track_titles, R.array.Audio166104_track_descriptions, R.array.Audio166104_track_types);
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        updateList();
      }
    }
    else
    {
      // On a fresh start the expandable flag is worked out here; after recreation it was already
      // restored from the bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio166104_track_types, R.array.Audio166104_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio166104_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }

    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();

    if (disp != null)
      lastRotation = disp.getRotation();

    // -1 asks applyColors for the toolbar theme's primary color.
    applyColors(-1);
  }

  /**
   * Builds the two managed dialogs once per id; later showDialog calls reuse them until
   * removeDialog, and onPrepareDialog refreshes them before each showing.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result;

    switch (id)
    {
      case 2: // track info
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Both closing paths clear showingTrackInfo so the dialog is not restored after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case 3: // fetching track info
      {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the spinner cancels the fetch and clears trackInfoTask first, so a late
            // error from the listener is dropped instead of opening the info dialog.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });

        result = pd;
        break;
      }

      default:
        result = super.onCreateDialog(id);
        break;
    }

    return result;
  }

  /**
   * Inflates the options menu. Share is pinned to the action bar when shareInMenu is set; the
   * refresh item is kept only when needRefreshAction is set and is stored so showRefreshProgress
   * can swap it for a progress view.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareInMenu)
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
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);

      // A progress request made before the menu existed is applied now that refreshItem is known.
      if (progressPending)
        showRefreshProgress();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any running info fetch and stops the blink timer so neither touches the activity after
   * it is gone.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrack = null;
    audioService = null;
    if (blinkTimer != null)
      blinkTimer.stop();
  }

  /**
   * Handles the options menu. The shuffle items change the mode but stay unhandled, so
   * super.onOptionsItemSelected also runs for them; the repeat items count as handled only when a
   * playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;

    switch (item.getItemId())
    {
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          handled = false;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          handled = false;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.share:
      {
        String msg = "";

        // Share prefers the service's now-playing text plus its current item's shareable URI, then
        // the local playlist's current track, and falls back to the app name when both give an
        // empty message.
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            msg = getString(R.string.listening_to, title);

          AudioItem any = audioService.getCurrentItem();

          if (any != null && any.hasShareableUri())
          {
            if (msg.length() > 0)
              msg += " ";

            msg += any.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          msg = getNowPlayingText(playlist.getCurrentItem());
        }

        if (msg.length() == 0)
          msg = getString(R.string.listening_to, AppTheme.getAppName(this, appTheme));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(sendIntent);
        handled = true;
        break;
      }

      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding, so updateList can scroll back after the
        // expanded playlist arrives.
        savePreferences();
        expandPlaylist();
        break;

      default:
        handled = false;
        break;
    }

    if (!handled)
      handled = super.onOptionsItemSelected(item);

    return handled;
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Saves the list position and playback state each time the activity leaves the foreground.
    savePreferences();
    retainingInstance = false;
  }

  /**
   * For dialog 2 it copies the stored fields into the view, hiding each heading, divider and value
   * whose text is empty. For dialog 3 it starts the fetch that matches the pending track.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleView != null)
        {
          // An empty title shows the track_has_no_title text instead of a blank line.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleView.setText(trackInfoTitle);
          else
            titleView.setText(getString(R.string.track_has_no_title));
        }

        View artistView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        // fillTrackInfo sets artist, album and year to empty strings, so after it these three
        // sections are hidden.
        TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistView != null)
            artistView.setVisibility(View.VISIBLE);

          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);

          if (artistValue != null)
          {
            artistValue.setText(trackInfoArtist);
            artistValue.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistView != null)
            artistView.setVisibility(View.GONE);

          if (artistLine != null)
            artistLine.setVisibility(View.GONE);

          if (artistValue != null)
            artistValue.setVisibility(View.GONE);
        }

        View albumView = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumView != null)
            albumView.setVisibility(View.VISIBLE);

          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);

          if (albumValue != null)
          {
            albumValue.setText(trackInfoAlbum);
            albumValue.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumView != null)
            albumView.setVisibility(View.GONE);

          if (albumLine != null)
            albumLine.setVisibility(View.GONE);

          if (albumValue != null)
            albumValue.setVisibility(View.GONE);
        }

        View yearView = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearView != null)
            yearView.setVisibility(View.VISIBLE);

          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);

          if (yearValue != null)
          {
            yearValue.setText(trackInfoYear);
            yearValue.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearView != null)
            yearView.setVisibility(View.GONE);

          if (yearLine != null)
            yearLine.setVisibility(View.GONE);

          if (yearValue != null)
            yearValue.setVisibility(View.GONE);
        }

        View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.VISIBLE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);

          if (shoutcastValue != null)
          {
            shoutcastValue.setText(trackInfoShoutcast);
            shoutcastValue.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.GONE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);

          if (shoutcastValue != null)
            shoutcastValue.setVisibility(View.GONE);
        }

        View descriptionView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionValue = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionView != null)
            descriptionView.setVisibility(View.VISIBLE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);

          if (descriptionValue != null)
          {
            descriptionValue.setText(trackInfoDescription);
            descriptionValue.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null)
            {
              // Posted so the restored offset is applied after the text has been laid out, when
              // the scroll view knows its content height.
              scroll.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionView != null)
            descriptionView.setVisibility(View.GONE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);

          if (descriptionValue != null)
            descriptionValue.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem pending = pendingTrack;

      if (pending != null)
      {
        if (pending.source.isLive())
        {
          // Live streams get a MetadataTask unless this URL is lastFailedUrl, in which case the
          // info dialog opens at once with empty stream info.
          if (isNotLastFailed(pending.uri))
          {
            pendingTrack = pending;
            MetadataListener listener = new MetadataListener(this, pending);
            MetadataTask task = new MetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{pending.uri});
          }
          else
          {
            showTrackInfo(pending, StreamInfo.empty());
          }
        }
        else
        {
          pendingTrack = pending;
          TrackInfoListener listener = new TrackInfoListener(this, pending);
          boolean isAsset = pending.isAsset();

          if (isAsset)
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            try
            {
              String assetName = pending.uri;
              String folder = playlist != null ? playlist.folder : null;

              // Assets sit under the playlist's folder when it has one, so folder "music" and URI
              // "a.mp3" open "music/a.mp3".
              if (folder != null && !"".equals(folder))
                assetName = folder + "/" + assetName;

              // openFd throws IOException when the asset cannot be opened as a file descriptor;
              // that path clears the fetch state and shows the error fallback instead.
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
            }
            catch (IOException e)
            {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;

              if (handler != null)
                handler.post(new ShowErrorRunnable(this, pending));
            }
          }
          else
          {
            // Tracks that are neither live nor assets are read through RemoteInfoTask using their
            // URI.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{pending.uri});
          }
        }
      }
      else
      {
        // With nothing pending, for example after the fetch state was cleared, the spinner is
        // replaced by an empty info dialog.
        if (handler != null)
          handler.post(new ClearTrackRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu items that match the persisted shuffle and repeat modes each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

    if (shuffleMenu != null)
    {
      SubMenu subMenu = shuffleMenu.getSubMenu();

      if (subMenu != null)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(id);

        if (item != null)
          item.setChecked(true);
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

    if (repeatMenu != null)
    {
      SubMenu subMenu = repeatMenu.getSubMenu();

      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int id;

        switch (mode)
        {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;

          case OFF:
            id = R.id.repeat_mode_off;
            break;

          default:
            id = R.id.repeat_mode_off;
            break;
        }

        MenuItem item = subMenu.findItem(id);

        if (item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the set-as types used by handleSetAsRequest; a grant calls setAs for
   * the pending track, a refusal does nothing. The pending request is cleared for every code,
   * including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

        break;
      }

      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

        break;
      }

      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * First step of set-as when settings cannot be written: records the request, explains why, and
   * on OK opens the system write-settings screen for this package with request code 50, which
   * onActivityResult picks up.
   */
  private void requestWriteSettings(final int type, int trackIndex)
  {
    pendingType = type;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    };

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          case DialogInterface.BUTTON_NEUTRAL:
          default:
            pendingType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    String rationale = getString(R.string.write_settings_permission_request);
    showPermissionDialog(rationale, clickListener, cancelListener);
  }

  /**
   * When the playlist is expandable and the manager last reported EXPANDED, expansion runs again;
   * after SAVED the saved copy is reloaded with a one-day maximum age, and other statuses change
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Audio166104_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    // Marks that the activity is being kept across a configuration change; onPause clears the mark
    // again.
    retainingInstance = true;
    Object retainThis = super.onRetainCustomNonConfigurationInstance();
    return retainThis;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // A pending fetch is saved so onCreate can restart it; the key is left out when there is none,
    // so the restore gets null.
    if (pendingTrack != null)
      outState.putParcelable("GettingTrackInfo", pendingTrack);

    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putInt("PendingType", pendingType);
    outState.putInt("PendingTrackIndex", pendingTrackIndex);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Store the scroll position of the track info dialog, if it is showing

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

    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to AudioService unless bound or already binding, registers the three receivers, and
   * refreshes the controls from whatever service state is already known.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound && !bindRequested)
    {
      bindRequested = true;
      Intent audioIntent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter;
      filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      // From API 33 the receivers are registered as not exported, so broadcasts from other apps
      // are not delivered.
      if (audioServiceReceiver != null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
          registerReceiver(audioServiceReceiver, filter);
        }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
          registerReceiver(ringtoneReceiver, filter);
        }
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
          registerReceiver(playlistReceiver, filter);
        }
    }

    updateControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is written back only when it is expandable and the manager is not already
    // saving or expanding.
    if (playlistExpandable && !Audio166104_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioServiceBound)
    {
      // Unbinding clears both flags so the next onStart binds again; audioService keeps its last
      // reference.
      unbindService(audioConnection);
      audioServiceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so they are looked up again after a restart, and the refresh item
    // leaves progress mode.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * A color of -1 leaves the control bar background unchanged; applyColors then gets the default
   * color, where -1 again means the toolbar theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int defaultColor)
  {
    if (color != -1)
    {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }

    applyColors(defaultColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    // Inflates audio_main, the layout that holds the recycler, the music_controls stub and the ad
    // container that onCreate looks up.
    setContentView(R.layout.audio_main);
  }
}
