/*
 * Shows a track list with music controls and keeps it in step with AudioService, which does the
 * playing. A playlist is built straight from resource arrays, or, when it is expandable, it goes
 * through Audio166129_PlaylistManager. In that case loadPlaylist asks for the saved file,
 * PlaylistManagerReceiver takes the result from getCurrentPlaylist, and a not-loaded answer falls
 * back to expandPlaylist. onStart binds the audio service when no bind is outstanding and
 * registers three receivers, and onStop unbinds and unregisters them. Shuffle and repeat modes are
 * stored in shared preferences and applied to both the local and the service playlist. Ringtone,
 * notification and alarm actions pass through the write-settings and storage permission steps,
 * with pendingRequestCode and pendingTrackIndex carrying the request across the callbacks.
 */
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

import com.mivorio.dev627090.app638747.PlaylistAdapter.TrackContextMenuListener;
import com.mivorio.dev627090.app638747.PlaylistAdapter.TrackSelectListener;
import com.mivorio.dev627090.app638747.AudioService.PlaybackState;
import com.mivorio.dev627090.app638747.CacheItem.CacheState;
import com.mivorio.dev627090.app638747.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app638747.Playlist.PlaylistFillMode;
import com.mivorio.dev627090.app638747.Playlist.PlaylistTrigger;
import com.mivorio.dev627090.app638747.Playlist.RepeatMode;
import com.mivorio.dev627090.app638747.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows the Audio166129 track list together with the music controls.
 */
public class Audio166129 extends MivorioActivity implements View.OnClickListener, TrackSelectListener, TrackContextMenuListener  
{
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from AppTheme.getThemeId,
	 * and the share fallbacks pass it to AppTheme.getAppName.
	 */
	int themeId = -1;

	/**
	 * Last swatch given to onToolbarSwatchReady. It is used there as the background colour of the
	 * music-controls layout.
	 */
	private int accentColor;

	/**
	 * Request code for the system write-settings screen. It is separate from the storage codes 1
	 * to 3, so onActivityResult can tell this result apart from theirs.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Permission request codes
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * Each request code maps to exactly one RingtoneManager type, both in requestStoragePermission
	 * and in onRequestPermissionsResult. The numbers equal the RINGTONE, NOTIFICATION and ALARM
	 * menu groups. Even so, onContextItemSelected picks the request code explicitly for each group
	 * rather than reusing the group value.
	 */
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;

	// Context menu groups
	private static final int RINGTONE = 1;
	/**
	 * Context-menu group ids. onCreateTrackContextMenu puts the action in the group and the track
	 * index in the item id, and onContextItemSelected reads both back. The groups 11 to 19 used
	 * there are plain literals and must not collide with these.
	 */
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	/**
	 * Selecting this group stores the item in pendingTrack and shows DIALOG_WAITING.
	 * onPrepareDialog then starts the fetch of the details.
	 */
	private static final int TRACK_INFO = 6;

	/**
	 * -1 means no sound request is in flight. The request methods set it together with
	 * pendingTrackIndex. It is saved across recreation under PendingRequestCode and reset to -1 on
	 * decline, cancel or a finished result.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The track index given to the request methods. onRequestPermissionsResult passes it to
	 * setRingtone as the index.
	 */
	private int pendingTrackIndex = -1;

    /**
     * Keys in the AudioActivity preferences file. The values are enum names written with name()
     * and read back with valueOf, so renaming an enum constant invalidates stored values.
     */
    static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Set as the key of every playlist built here: the automatic-fill one in expandPlaylist and
     * the resource-only one in onCreate.
     */
    static final String playlistKey = "Audio166129/playlist_638747_627090_166129";

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
    private static boolean autoPlayEnabled = true;

    /**
     * A single static checker shared by every instance. isParentReachable asks it with the
     * "material" argument.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * Reused by showToast, so quick taps on the shuffle or repeat indicator replace the text of
     * one toast instead of queueing several.
     */
    private Toast toast = null;

    
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	
    /**
     * Both colours start from the same literal. applyThemeColors overwrites them from onCreate and
     * onToolbarSwatchReady. updateShuffleIndicator and updateRepeatIndicator read them whenever a
     * mode is redrawn.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
	
	/**
	 * Builds the share sentence for an item. It takes the title, then a bracketed list of
	 * whichever of album, artist and year are non-empty, then the uri when hasShareableUri is
	 * true. For example, title T, artist A, year Y and no album give "T (A, Y)". The name is
	 * always passed through listening_to, even when the item is null and the name is empty.
	 */
	private String describeTrack(AudioItem item) {
		String name = "";
		if (item != null) {
	        name = item.title;
	        // Untitled items use the bare uri. They skip both the bracketed details and the
	        // shareable-uri suffix.
	        if (name == null || name.length() <= 0) {
	        	if (item.uri != null && item.uri.length() > 0) {
	        		name = item.uri;
	        	}
	        	else {
	        		name = "";
	        	}
	        }
	        else {
	        	String album = item.album;
	        	String artist = item.artist;	        	
	        	String year = item.year;

	        	boolean hasAlbum = album != null && album.length() > 0;
	        	boolean hasArtist = artist != null && artist.length() > 0;
	        	boolean hasYear = year != null && year.length() > 0;
	        	
	        	// Album leads, then artist, then year. A comma goes only between fields that are
	        	// present, so any subset yields no leading or doubled comma.
	        	if (hasAlbum || hasArtist || hasYear) {
	        		name += " (";
	        		if (hasAlbum) {
	        			name += album;
	        			if (hasArtist) {
	        				name += ", " + artist;
	        			}
	        			if (hasYear) {
	        				name += ", " + year;
	        			}
	        		}
	        		else {
	        			if (hasArtist) {
	        				name += artist;
	        				if (hasYear) {
	        					name += ", " + year;
	        				}
	        			}
	        			else {
	        				if (hasYear) {
	        					name += year;
	        				}
	        			}
	        		}
	        		name += ")";
	        	}
	        	// The shareable uri comes after the brackets, preceded by one space only when some
	        	// text already exists.
	        	if (item.hasShareableUri()) {
	        		if (name.length() > 0) {
	        			name += " ";
	        		}
	        		name += item.uri;
	        	}
	        }
		}
		return getString(R.string.listening_to, name);
	}

    
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
	 * service holds this activity's playlist, so playback of another playlist still shows Play
	 * here. The buttons are looked up once and cached in their fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (showPause) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
		if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (showPause) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}

    /**
     * Last text passed to setTitleText. It is saved as StatusText, and AudioServiceReceiver
     * compares it with no_track to decide whether to blank the title when playback stops.
     */
    private String statusText;

    /**
     * Texts for the track-info dialog. setTrackInfo fills them and onPrepareDialog shows each
     * non-empty one with its heading. All of them go into the saved bundle so an open dialog
     * survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills its children and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area. It is applied through a post after layout and reset
     * to 0 whenever a newly fetched track is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. While it is non-null, preparing DIALOG_WAITING starts
     * a fetch for it. It is saved as GettingTrackInfo, so a fetch cut short by recreation starts
     * again.
     */
    AudioItem pendingTrack;
    /**
     * True while the info dialog is up. The OK button and cancel both clear it, and it makes
     * onCreate pass age 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * volatile because onError may run off the main thread. It holds the uri of the last live
     * stream whose metadata fetch failed, and isNewHtml uses it so that stream is not queried
     * again.
     */
    volatile String lastBadHtml;

    /**
     * The running fetch, kept so that cancelling the waiting dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist. The intent carries
	 * only the file name, so the setter call must stay in this method next to the SAVE request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.action.SAVE", 
				null, this, Audio166129_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166129_playlist.json");
		
		Audio166129_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Builds a playlist with automatic fill mode, the stored shuffle and repeat modes and this
	 * class as owner, and parks it in the manager. It then sends EXPAND with the four track
	 * resource arrays. SAVE_AFTER_EXPANDING is set, so the receiver's PLAYLIST_EXPANDED branch
	 * does not save again. The refresh spinner stays until PLAYLIST_EXPANDED arrives or an ERROR
	 * broadcast carries ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio166129_PlaylistManager.class);
		
		PlaylistExpander playlistBuilder = new PlaylistExpander(this);
		playlistBuilder.key = playlistKey;
		playlistBuilder.fillMode = PlaylistFillMode.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		
		Audio166129_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166129_track_files);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166129_track_titles);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166129_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166129_track_types);
		
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166129_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshProgress();
	}

	/**
	 * Reads the saved playlist file. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
	 * falls back to expandPlaylist. onCreate and onRestart pass 86400000 ms (24 × 60 × 60 × 1000,
	 * one day).
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.action.LOAD", 
				null, this, Audio166129_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166129_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}

	/**
	 * False until the service connects or while no playlist exists. The controls and
	 * AudioServiceReceiver use it to ignore playback that belongs to another playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A null uri never counts as new, so live items without a uri skip the metadata fetch. A uri
	 * equal to lastBadHtml is also not new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Checks the on-disk path the cache service gives for the uri. A null or empty uri, or no
	 * cache service, counts as a missing file.
	 */
	private boolean isCacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * Null or empty text shows nothing. Otherwise the single reused toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Turns a fetched StreamInfo into dialog text. With real info, the song title follows the item
	 * title after a blank line, and the stream block lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line. A null or empty info leaves only the item title and
	 * no stream block. Artist, album and year are always cleared here, so those dialog rows stay
	 * hidden; the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		if (info != null && info != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// Any nonzero status reads as online and zero reads as offline.
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(newLine)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Completes a fetch. Clearing trackInfoTask and pendingTrack first means a later preparation
	 * of DIALOG_WAITING will not fetch again. The dialog swap is posted to handler, which was
	 * created with the activity on the main thread, whatever thread the callback runs on.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// removeDialog discards the managed waiting dialog, so the next
					// showDialog(DIALOG_WAITING) builds it afresh through onCreateDialog.
					removeDialog(DIALOG_WAITING);

					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
				
			});
		}
	}
	
	/**
	 * Both buttons go to one listener, which tells them apart by which. Back or outside taps go to
	 * the cancel listener instead, so callers reset their pending state in both places.
	 */
	private void showPermissionDialog(
			String message, 
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Accepts only the three RingtoneManager types used here. Any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * A null TelephonyManager is taken as having a phone. Only PHONE_TYPE_NONE counts as no phone
	 * service. The ringtone menu entry and setRingtone both check it.
	 */
	private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE ));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Runs once permissions are settled. It checks, in order, that external storage is mounted, a
	 * playlist exists, the index is valid with an item, the item is not a live stream, and, for
	 * the ringtone type only, that there is phone service. Each failure shows a long toast.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type;
	 * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
	 */
	private void setRingtone(int index, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.source.isLive()) {
						CharSequence message = getString(R.string.unable_to_set_live_stream, 
								ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
	    				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	    					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
	    					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    				}
	    				else {
	    					Intent intent = new Intent(this, SetRingtoneService.class);
	    					intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
	    					intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    					intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

	    					startService(intent);
	    				}
					}
				}
				else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else {
			CharSequence message = getString(R.string.unable_to_set_no_external_storage, 
					ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Before API 23 (M) writing settings needs no runtime grant, so the method returns true. From
	 * 23 the user must allow it on the system screen, and Settings.System.canWrite reports the
	 * choice.
	 */
	private boolean canWriteSettings() {
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			 return Settings.System.canWrite(this);
		 }
		 return true;
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package. The return lands in onActivityResult under WRITE_SETTINGS_REQUEST, which continues
	 * with the storage permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		 // Stored before the dialog so the request outlives the trip to the settings screen.
		 // onSaveInstanceState also keeps it across recreation.
		 pendingRequestCode = requestCode;
		 pendingTrackIndex = index;
		 showPermissionDialog(
				 getString(R.string.write_settings_permission_request),
				 new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens the write-settings page for this app instead
							// of the general list.
							intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
		                    break;

		                case DialogInterface.BUTTON_NEGATIVE:
		                default:
		                	// Declining forgets the request, so onActivityResult will not continue
		                	// it even if the screen is opened later.
		                	pendingRequestCode = -1;
		                	pendingTrackIndex = -1;
		                    break;
		                }
		            }
		        },
		        new DialogInterface.OnCancelListener() {

		            @Override
		            public void onCancel(DialogInterface dialog) {
	                	pendingRequestCode = -1;
	                	pendingTrackIndex = -1;		            	
		            }
		        }
		 );
	}

	/**
	 * There are three paths. If the permission is already granted, the sound is set at once and
	 * the pending pair is cleared. If a rationale is needed, the dialog explains first. Otherwise
	 * the system request goes out straight away. Both request paths end in
	 * onRequestPermissionsResult with the same code, which finishes using pendingTrackIndex.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		 pendingRequestCode = requestCode;
		 pendingTrackIndex = index;
		 if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				 != PackageManager.PERMISSION_GRANTED) {
			 
			 if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				 
				 showPermissionDialog(
						 getString(R.string.file_save_permission_request), 
						 new DialogInterface.OnClickListener() {

				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which){
				                case DialogInterface.BUTTON_POSITIVE:
				                	// Reads the stored pendingRequestCode, which holds requestCode
				                	// unless a cancel or another result has reset it.
				                	ActivityCompat.requestPermissions(Audio166129.this, 
				                			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
				                			pendingRequestCode);
				                    break;

				                case DialogInterface.BUTTON_NEGATIVE:
				                default:
				                	pendingRequestCode = -1;
				                	pendingTrackIndex = -1;
				                    break;
				                }
				            }
				        },
				        new DialogInterface.OnCancelListener() {
				        	@Override
				        	public void onCancel(DialogInterface dialog) {
				        		pendingRequestCode = -1;
				        		pendingTrackIndex = -1;
				        	}
				        }
				 );
			 }
			 else {
				 ActivityCompat.requestPermissions(this, 
						 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						 requestCode);
		   }
		} 
		else {
			// Only codes 1 to 3 map to a sound type. Any other code just clears the pending pair.
			switch (requestCode) {
				case RINGTONE_REQUEST:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_REQUEST:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_REQUEST:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
       		pendingRequestCode = -1;
       		pendingTrackIndex = -1;
		}
	}

	/**
	 * pendingTrackIndex carries the track index saved by requestStoragePermission. The pending
	 * pair is cleared after every result, including codes handled by super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// pendingTrackIndex may come from the restored bundle if the activity was
					// recreated while the system dialog was showing.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case NOTIFICATION_SOUND_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case ALARM_SOUND_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			// Other request codes belong to the base activity.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * resultCode is not used. Success is judged by asking canWriteSettings after the settings
	 * screen closes, and a granted permission continues straight into the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
       		if (canWriteSettings()) {
       			// Either value being -1 means the request was dropped, so nothing continues.
       			if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
       				requestStoragePermission(pendingRequestCode, pendingTrackIndex);
       			}
       		}
       		else {
               	pendingRequestCode = -1;
               	pendingTrackIndex = -1;
       		}
		}

		// super runs for every request code, including WRITE_SETTINGS_REQUEST.
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
    protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Managed dialog ids. Preparing DIALOG_WAITING starts the fetch, and DIALOG_TRACK_INFO shows
	 * its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING = 3;
	
	/**
	 * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
	 * The null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Background pass over the playlist that brings cache records in line with the files and the
	 * player. It clears downloaded flags whose file is missing, and all downloaded flags when
	 * stale removal is off. It downloads QUEUED items when auto-download is on. It marks PLAYING,
	 * STREAMING, PAUSED or STOPPED so only the current item of the playing playlist shows as
	 * active. The activity field must be set before execute, and the worker thread reads the
	 * activity's fields.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio166129 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			boolean dataChanged;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isEnabled = CacheSettings.isRemoveStale();
				boolean isQueueEnabled = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					boolean isPlaylistBeingPlayed = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared with each
					// item in place of the service's current one.
					AudioItem currentItem = isPlaylistBeingPlayed ? activity.audioService.getCurrentItem() : AudioItem.empty();
		
					int size = activity.playlist.size();
					dataChanged = false;
					// isCancelled is checked on every item, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// Drop the downloaded flag when the cached file is not usable
								if (cacheItem.downloaded && !(isEnabled && activity.isCacheFileExists(uri))) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									dataChanged = true;
								}
												
								CacheState status = cacheItem.state;
								if (isQueueEnabled && status == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										// Download the item but don't auto-play when the download finishes
										activity.audioCacheService.downloadItem(item.uri, false, false);
									}
								}
								else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
										&& (!isPlaylistBeingPlayed || !isCurrentItem)) {
									// An item still marked playing or streaming is stopped unless
									// it is the current item of this playlist while that playlist
									// is playing. This clears markers left from earlier playback.
									activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The current item then gets its live state, overriding any STOPPED
							// set just above. A service that is neither playing nor paused leaves
							// its status unchanged.
							if (isPlaylistBeingPlayed && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
										dataChanged = true;
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
										dataChanged = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else {
					// With no player connection, only downloaded flags are checked and playback
					// markers are left alone.
					int size = activity.playlist.size();
					dataChanged = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(isEnabled && activity.isCacheFileExists(uri))) {
								activity.audioCacheService.setItemDownloaded(uri, false);
								dataChanged = true;
							}
						}
					}
				}
			}
			else {
				dataChanged = false;
			}
			
			// Boxed for the untyped AsyncTask, and unboxed again in onPostExecute.
			return new Boolean(dataChanged);
		}
		
		@Override
        protected final void onPostExecute(Object result)
        {
          Boolean changed = (Boolean)result;
          // A cancelled task, or an activity without its list view, skips the refresh. Otherwise
          // the whole list redraws once after the pass.
          if (!isCancelled() && changed && activity.recyclerView != null) {
              RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
              if (adapter != null) {
            	  adapter.notifyDataSetChanged();
              }
          }
        }
        
    }
	
	/**
	 * If the refresh menu item exists, the spinner goes on now. If not, refreshing is left true so
	 * onCreateOptionsMenu starts it once the menu is built. refreshing is saved as
	 * StartProgressWhenActionReady.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
        	MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        	refreshing = false;
        }
        else {
            refreshing = true;
        }
	}
	
	/**
	 * Clears the flag even when no menu item exists yet, so a spinner requested before the menu is
	 * built does not start later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		refreshing = false;
	}
	
	private boolean retainingInstance;
	
    private boolean refreshing;
    /**
     * needRefreshAction decides whether the refresh menu item stays. playlistExpandable decides
     * whether playlists go through the manager and are reloaded in onRestart and saved in onStop.
     * Both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Asks for track 0 to start once both a playlist and the service exist. Whichever of
	 * onServiceConnected or refreshList runs with both ready uses it and clears it.
	 */
	private boolean startPlaybackPending;
    
	private CacheLoader itemLoader;
    
    /**
     * The list shown here. After onServiceConnected it can be the very object the service holds,
     * so shuffling or moving its index also affects the service.
     */
    private Playlist playlist;
    private TextView currentTimeView, titleView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private CacheRefreshTask cacheRefreshTask;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects. bindRequested stops onStart and playTrack from binding again while a bind is
	 * outstanding. onStop clears both only after a completed bind.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Each switch controls both adding its context-menu entry and acting on its selection.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
	/**
	 * Keeps the share action in the toolbar with its icon, or removes it from the menu.
	 */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Flipped on each blink tick. The tick shows the time text when this is true and hides it
	 * otherwise.
	 */
	private boolean blinkVisible = false;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * While paused, each tick of the timer flips the visibility of the current-time text.
	 * stopBlinking stops the timer and forces the text visible, so it is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
    		if (currentTimeView != null) {
    			if (blinkVisible) {
    				currentTimeView.setVisibility(View.VISIBLE);
    			}
    			else {
        			currentTimeView.setVisibility(View.INVISIBLE);
    			}
    			blinkVisible = !blinkVisible;
    		}
		}
		
	});
	
	/**
	 * Created with the activity on the main thread. Fetch callbacks post their dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;
    
	/**
	 * Takes the service from the binder's reference, then matches playlists. If the service
	 * already holds a non-empty playlist that is the same as ours, ours is replaced by the
	 * service's own object so both share position and state. If the service holds none, it gets
	 * ours with autostart off. A service on a different playlist keeps its own.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // Picks up a pause that was already in effect when the connection was made.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
            	startBlinking();
            }

        	if (playlist != null && audioService != null) {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		
        		if (servicePlaylist != null && servicePlaylist.size() != 0) {
            		if (playlist.isSamePlaylist(servicePlaylist)) {
            			playlist = servicePlaylist;
        				audioService.startIndex = 0;
        				audioService.setAutoStart(false);

        				// recyclerView is set in onCreate, which runs before onStart binds, so it
        				// is non-null here.
        				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.setPlaylist(servicePlaylist);
    					}
            		}
        		}
        		else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
        		}
        		
				if (startPlaybackPending) {
					playTrack(0);
					
					startPlaybackPending = false;
				}
        	}

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the flag drops. audioService keeps its reference until onDestroy.
        	serviceBound = false;
        }
    };

	
	/**
	 * Once connected, the cache service is asked to load this activity's cache file. A disconnect
	 * also drops the item loader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.requestLoad("Audio166129_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
            itemLoader = null;
        }
    };

    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Looks up the seek bar again on every call, because onStop nulls it. When the service plays
     * this playlist and has a track, the bar's maximum is the duration and its progress is the
     * position, with -1 shown as 0:00. While playing, progressUpdater is scheduled one second
     * later. The title is taken from the service only while titleView is null, which playTrack and
     * onStop arrange. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
        	if (audioService != null && isPlayingThisPlaylist()) {
        		seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
    				seekBar.setMax(audioService.getDuration());

        			if (titleView == null) {
	        			setTitleText(audioService.getNowPlayingText());
        			}
        			
        			int pos = audioService.getPosition();
        			if (pos != -1) {
    					seekBar.setProgress(pos);
	        			setCurrentTimeText(TimeFormatter.format(pos));
        			}
        			else {
        				seekBar.setProgress(0);
        				setCurrentTimeText("0:00");
        			}
        			
        			int dur = audioService.getDuration();
        			if (dur != -1) {
	        			setTotalTimeText(TimeFormatter.format(dur));
        			}
        			else {
        				setTotalTimeText("0:00");
        			}
	        		
	        		if (audioService.isPlaying()) {
	        			// Starts the one-second polling. progressUpdater keeps rescheduling itself
	        			// only while playback continues.
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}

        		} else {
        			seekBar.setProgress(0);
        		}
        		
        		// A new listener is set on every call. Only user drags seek, and only when this
        		// playlist is playing, but the time text follows the thumb either way.
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
			        		if (isPlayingThisPlaylist()) {
	        					audioService.seekTo(progress);
			        		}
	        				setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

        		updatePlayPauseButtons(audioService.isPlaying());
        	} else {
        		seekBar.setEnabled(false);
        	}
    	}
    }

    private void resetSeekBar() {
        if (seekBar == null) {
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
    }

    private void startBlinking() {
    	if (blinker != null) {
    		blinker.start();
    	}
    }

    /**
     * If the time view has never been looked up, the timer is left running.
     */
    private void stopBlinking() {
    	if (blinker != null && currentTimeView != null) {
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * The indicators always follow the stored preferences, not the mode on either playlist object.
     */
    private void updateIndicators() {
    	updateShuffleIndicator(loadShuffleMode());
    	updateRepeatIndicator(loadRepeatMode());
    }
    
    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }
    
    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }
    
    /**
     * Records the text in statusText even when no title view exists, because that value is saved
     * and compared later.
     */
    private void setTitleText(String text) {
    	statusText = text;
    	if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
    	}
		if (titleView != null) {
			titleView.setText(text);
		}
    }
	
	/**
	 * Managed dialogs are built once per id and reused until removed. onPrepareDialog fills them
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			}
			break;
		case DIALOG_WAITING: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait aborts the fetch and removes the dialog so it is rebuilt next
			// time. With no task running, cancelling only dismisses the dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_WAITING);
					}
				}
				
			});
			dialog = progressDialog;
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * For the info dialog, each of artist, album, year, stream and description has a heading, a
	 * divider and a text view. They are shown together when the text is non-empty and hidden
	 * together otherwise. For the waiting dialog, preparation itself starts the fetch for
	 * pendingTrack: live streams use MetadataTask, assets use AssetInfoTask and other files use
	 * RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO: {
			// Skipped once the dialog has been closed, so a reused dialog keeps its old contents
			// until new text is set.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows track_has_no_title instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				boolean hasTrackInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;
				if (hasTrackInfo) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				hasTrackInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				if (hasTrackInfo) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				hasTrackInfo = trackInfoYear != null && trackInfoYear.length() > 0;
				if (hasTrackInfo) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				hasTrackInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				if (hasTrackInfo) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				hasTrackInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;
				if (hasTrackInfo) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
					
						// The scroll position is restored only when a description exists. It is
						// posted so it applies after layout has measured the content.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
			
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		break;
		
		case DIALOG_WAITING:
			// Copied into a final local so the callbacks keep the item after showTrackInfo clears
			// pendingTrack.
			final AudioItem track = pendingTrack;

			if (track != null) {
				boolean isLive = track.source.isLive();

				if (isLive) {
					// Live streams get a metadata fetch unless this uri has already failed. In
					// that case the dialog opens at once without a stream block.
					if (isNewHtml(track.uri)) {
						pendingTrack = track;
						MetadataTask.LoadListener listener = new MetadataTask.LoadListener() {

							@Override
							public void onLoaded(StreamInfo info) {
								showTrackInfo(track, info);
							}

							// The empty info that follows an error shows the dialog.
							@Override
							public void onError(String url, int code) {
								// Recording the uri makes isNewHtml false for it, so the next
								// request for this stream skips the fetch.
								lastBadHtml = track.uri;
							}

						};
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(track.uri);
					}
					else {
						showTrackInfo(track, StreamInfo.empty());
					}
				}
				else {
					pendingTrack = track;
					// Files have no stream statistics, so read tags or none, the dialog shows the
					// item with empty stream info.
					TrackInfoCallback listener = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(track, StreamInfo.empty());
						}
					};
					
					// Asset paths are joined to the playlist folder when one is set. For example,
					// folder "a" and uri "b.mp3" open "a/b.mp3"; with no folder, "b.mp3" alone.
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String file = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							
							AssetFileDescriptor afd;
							if (folder != null && !"".equals(folder)) {
								afd = getAssets().openFd(folder + "/" + file);
							}
							else {
								afd = getAssets().openFd(file);
							}
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(track, StreamInfo.empty());
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(track.uri);
					}
				}
			}
			else {
				// With no pending item there is nothing to wait for, so the waiting dialog is
				// removed. Posting lets the current showDialog call return first.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_WAITING);
						}
						
					});
				}
			}
			break;
		}
	}

	
	/**
	 * Polls the service once a second. It stops rescheduling itself once the service is no longer
	 * playing, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
		    		int pos = audioService.getPosition();
		    		if (pos != -1) {
						seekBar.setProgress(pos);
		    			setCurrentTimeText(TimeFormatter.format(pos));
		    		}
		    		else {
						seekBar.setProgress(pos);
	    				setCurrentTimeText("0:00");
		    		}
	
		    		if (audioService.isPlaying()) {
				        seekBar.postDelayed(this, 1000);
				    }
		    	}
			}
		}
	};

	/**
	 * Makes the index current locally. Then, if the adapter has an item there and the service is
	 * connected, the service gets the whole playlist with autostart off and a play intent carrying
	 * TRACK_INDEX. Without a service, only the local index moves. When the binding has lapsed,
	 * binding with the same intent reconnects, and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
    		// Give the service the whole playlist, and set the current track
    		audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
   			Intent intent = new Intent(
   					audioService.getPlayAction(), 
   					null, this, audioService.getClass());

   			intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
			
   			startService(intent);

   			// Nulling titleView lets the next updateSeekBar take the now-playing text from the
   			// service.
   			titleView = null;

   			if (!serviceBound) {
				bindRequested = true;
   				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
   			}
   			else {
   				updateSeekBar();
   			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the row saved by savePosition under listIndex, or 0 if none was saved.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166129));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
			
			if (startPlaybackPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Parsed as isStopped() || (isPaused() && !isSamePlaylist): start track 0 when the
				// player is idle, or paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Gives the service the new playlist while keeping its place. If the service's list differs
	 * from ours but is the same playlist as the new one, the service's current track is found in
	 * the new list and made current. A different playlist makes the method return without touching
	 * the service. Otherwise the service's playback state is copied onto the new list before it is
	 * handed over. A service with no playlist simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				
		        if (!servicePlaylist.isEqualTo(playlist)) {
	            	if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
	            		return;
	            	}
					// Find the position of the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is used only if it is not -1 and still points at the item
					// the service is playing. Otherwise the item is looked up, first as an item
					// and then by uri.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
		        }
            	
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Controls and the recycler view are set up before any playlist arrives. playTrack and the
	 * receivers use recyclerView without a null check.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio166129_activity_title);

    	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id from the music_controls layout.
			stub.setInflatedId(View.NO_ID);
			
			View holoButtonBar = stub.inflate();
			if (holoButtonBar == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}
		if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells the recycler that adapter changes do not change its own size, so it can skip
		// relayout of itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1) {
			themeId = com.mivorio.dev627090.app638747.AppTheme.getThemeId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
	    	// On recreation, the dialog state, the pending permission request and the last failed
	    	// stream uri return from the bundle. restoringTrackInfo is true when a fetch was
	    	// pending or the dialog was open.
	    	boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			// pendingTrackIndex is stored under PendingRingtoneType, so onSaveInstanceState must
			// use the same key.
			pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
	    	pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    	restoringTrackInfo = pendingTrack != null ? true : wasShowingTrackInfo;

	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
	    		setTitleText(statusText);
	    	}

			// A restored refreshing flag makes onCreateOptionsMenu restart the spinner.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		startPlaybackPending = false;
    	
		// Try to load saved playlist
    	if (!Audio166129_PlaylistManager.isLoadingOrExpanding(this)) {
    		// Expandability is judged from the track type and file arrays. Expandable lists load
    		// through the manager and get a refresh menu item.
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio166129_track_types, R.array.Audio166129_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		
        		// The age limit is one day, or 0 while the info dialog is open or being restored.
        		loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
        	}
        	else {
    			// Non-expandable lists are built directly from the four resource arrays and shown
    			// at once, with no manager round trip.
    			PlaylistExpander playlistBuilder = new PlaylistExpander(this);
    			playlistBuilder.key = playlistKey;
    			PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, 
    					R.array.Audio166129_track_files,
						R.array.Audio166129_track_titles,
    					R.array.Audio166129_track_descriptions, 
    					R.array.Audio166129_track_types);
        		resourceBuilder.fillMode = PlaylistFillMode.AUTOMATIC;
        		resourceBuilder.shuffleMode = loadShuffleMode();
        		resourceBuilder.repeatMode = loadRepeatMode();
        		resourceBuilder.ownerClassName = getClass().getName();
        		
        		playlist = resourceBuilder.build();
        		
        		refreshList();
        	}
    	}
    	else {
    		// A load or expand is already running, and its result comes back as a broadcast, so
    		// only the flags and the spinner are set here. The flags are recomputed only when
    		// there is no bundle to restore them from.
    		if (savedInstanceState == null) {
    			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio166129_track_types, R.array.Audio166129_track_files);
    		}
		
    		// The saved playlist may be in the process of being expanded (it runs in a separate service).
    		// If so, show the "refreshing" icon
        	if (Audio166129_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
    	}
    	
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

   		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
   		if (d != null) {
   			rotation = d.getRotation();
   		}

    	// -1 means no toolbar swatch yet, so colours come from the toolbar theme.
    	applyThemeColors(-1);
    }
    
	
    @Override
    protected void onUserLeaveHint() {
	}
    
	/**
	 * Each time the activity leaves the foreground, it saves the list scroll position and the
	 * playlist's state and current track.
	 */
	@Override
	protected void onPause() 
	{
        super.onPause();
        
		savePosition();
		
		retainingInstance = false;
	}

    @Override
    protected void onResume()
    {
    	super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    
	/**
	 * Cancels any running info fetch and stops the blink timer. The service binding and the
	 * receivers are already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * For expandable playlists, coming back refreshes ads and reloads. An EXPANDED status runs the
	 * expansion again, SAVED loads the file with the one-day limit, and other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
        super.onRestart();

        if (playlistExpandable) {
        	AdManager.refresh();

        	// If the playlist can be expanded, start loading from the expanded version
        	PlaylistStatus status = Audio166129_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
        		loadPlaylist(86400000L);
        	}
        }
        
	}
    
	/**
	 * Saves everything the dialogs and the permission steps need. The scroll offset is read live
	 * only while the info dialog is showing; otherwise it is not written and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
    	if (pendingTrack != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrack);
    	}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRingtoneType", pendingTrackIndex);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		
        // Persist the refresh icon if necessary
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
    
	/**
	 * Binds the audio service once per start and stop cycle, using the START action. It registers
	 * the three receivers, not exported from API 33 (Android 13) on, so other apps cannot send to
	 * them. Then it refreshes the seek bar from whatever service is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev627090.app638747.audio.action.START", 
					null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
			
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}		
		if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
    			} else {
    				registerReceiver(audioServiceReceiver, filter);
    			}
    		}
		}
		if (setRingtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    				registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
    			} else {
    				registerReceiver(setRingtoneReceiver, filter);
    			}
    		}
		}
		if (playlistManagerReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
    			} else {
    				registerReceiver(playlistManagerReceiver, filter);
    			}
    		}
		}
        
        // On the first start audioService is still null, so this only disables the bar until the
        // connection arrives.
        updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache refresh, unbinds and unregisters what onStart set up, drops the cached views and
	 * hides the spinner. bindRequested is reset only when a bind had completed.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio166129_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}
    
	/**
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
	 * reshuffled only when hasSameOrder does not match the local one, so a playlist shared with
	 * the service through onServiceConnected is not shuffled twice. The mode is then saved with a
	 * synchronous commit.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && 
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
	    	}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name()).commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored. A stored name that
	 * is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and saves the
	 * name with a synchronous commit. It shows a toast only when a message is given: the indicator
	 * button passes one and the menu items do not.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name()).commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL and any other mode
	 * reset the shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch(shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Same pattern as loadShuffleMode. The default is OFF, and an unknown stored name makes
	 * valueOf throw.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS uses the plain repeat icon tinted active.
	 * OFF and any other mode use the plain icon tinted inactive.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch(repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible. With a playlist, it also
	 * saves its playback state name and current index. commit writes synchronously, so the values
	 * are stored before onPause returns.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
		    	SharedPreferences.Editor ed = prefs.edit();
		    	if (ed != null) {
					ed.putInt("listIndex", index);
		
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					ed.commit();
		    	}
			}
		}
	}
	
	/**
	 * Play hands the service this playlist and resumes at its current index, or 0 without a
	 * playlist. Prev and next go to the service only while it plays this playlist. Otherwise they
	 * just move the local current index and redraw the list, so nothing starts. The shuffle
	 * indicator toggles between two modes; the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

	    			Intent intent = new Intent(
	    					audioService.getPlayAction(), 
	    					null, this, audioService.getClass());

	    			intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
	    			
	    			startService(intent);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), 
							null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPrevAction(), 
							null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
	    			Intent intent = new Intent(
	    					audioService.getNextAction(), 
	    					null, this, audioService.getClass());

	    			startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(PlaylistTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = loadShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = loadRepeatMode();

				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The refresh item is kept only when needRefreshAction is set, and it is captured in
	 * refreshMenuItem. A spinner requested before the menu existed starts here through the
	 * refreshing flag.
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
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entries are checked to match the stored modes, so
	 * changes made with the indicator buttons show up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				ShuffleMode shuffleMode = loadShuffleMode();
				
				MenuItem checkedItem = shuffleSubMenu.findItem(
						shuffleMode == ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = loadRepeatMode();
				
				int itemId;
				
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
					
				default:
					itemId = R.id.repeat_mode_off;
				}
				
				MenuItem checkedItem = repeatSubMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
        // The share text prefers what the service is playing: its now-playing text, unless that is
        // empty or no_track, plus a shareable uri. Without a service track it describes this
        // playlist's current item. If the text is still empty, it falls back to listening to the
        // app name.
        case R.id.share: {
                handled = true;
                String statusMessage = "";
                
    			if (audioService != null && audioService.hasTrack()) {
    				String trackTitle = audioService.getNowPlayingText();
    				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
    					statusMessage = getString(R.string.listening_to, trackTitle);
    				}
					
					AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                		if (statusMessage.length() > 0) {
                			statusMessage += " ";
                		}
    					statusMessage += currentItem.uri;
                    }
                }
                else {
    				if (playlist != null && playlist.getCurrentIndex() != -1) {
        				AudioItem currentItem = playlist.getCurrentItem();
                    	statusMessage = describeTrack(currentItem);
                    }
                }

                if (statusMessage.length() == 0) {
                	statusMessage = getString(R.string.listening_to, 
                			com.mivorio.dev627090.app638747.AppTheme.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
          		startActivity(intent);
                }
                break;
                
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), 
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
			case R.id.refresh:
			{
				// Re-load every item in the playlist
				savePosition();
				expandPlaylist();
				handled = true;
			}
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		// The repeat items count as handled only when a playlist exists. Otherwise the event
		// passes to super and the mode is unchanged.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		// Always just reports that there is no current track.
		case R.id.goto_current_track:
			String message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Negative indices are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
		}
	}

	
	/**
	 * A missing playlist or an invalid index leaves the menu empty. The ringtone entry appears
	 * only with phone service, and the track-info entry only when the item exists.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, index, 0, 
						R.string.audio_context_menu_track_info);
            }
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(RINGTONE, index, 0, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION, index, 0, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM, index, 0, 
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, index, 0, 
						R.string.audio_context_menu_share);
			}
        }
    }


	/**
	 * -1 means no swatch: the controls background is left unchanged, and applyThemeColors falls
	 * back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		if (swatch != -1) {
			accentColor = swatch;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}
		}

		applyThemeColors(textSwatch);
	}
	
	/**
	 * activeColor comes from the swatch or from the toolbar theme's foreground. inactiveColor
	 * starts equal to it and is derived through the theme when a toolbar theme exists. The
	 * transport buttons and time texts get the active colour, and shuffle and repeat start
	 * inactive until an indicator method redraws them.
	 */
	private void applyThemeColors(int textSwatch) {
		if (textSwatch == -1) {
			int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRef != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeRef));
			}
		}
		else {
			activeColor = textSwatch;
		}

		inactiveColor = activeColor;

		int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRef != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRef), activeColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	
	
	/**
	 * The item id is the track index and the group is the action, and an id of -1 goes to super.
	 * Sound actions go through write-settings first when it is needed, then the storage
	 * permission, and end in setRingtone.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
        int index = aItem.getItemId();
        if (index != -1) {
                switch ( aItem.getGroupId() ) {
                case RINGTONE:
    				if (ringtoneEnabled) {
	    				if (canWriteSettings()) {
	    					requestStoragePermission(RINGTONE_REQUEST, index);
	    				}
	    				else {
	    					requestWriteSettingsPermission(RINGTONE_REQUEST, index);
	    				}
    				}
                    break;
                    
                case NOTIFICATION:
    				if (notificationEnabled) {
	    				if (canWriteSettings()) {
	    					requestStoragePermission(NOTIFICATION_SOUND_REQUEST, index);
	    				}
	    				else {
	    					requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, index);
	    				}
    				}
                    break;
                    
                case ALARM:
    				if (alarmEnabled) {
	    				if (canWriteSettings()) {
	    					requestStoragePermission(ALARM_SOUND_REQUEST, index);
	    				}
	    				else {
	    					requestWriteSettingsPermission(ALARM_SOUND_REQUEST, index);
	    				}
    				}
                    break;
                    
                case SHARE:
    				if (shareEnabled) {
	    				Intent intent = null;
	    				if (playlist != null) {
	    					AudioItem item = playlist.getItem(index);
	    					if (item != null) {
	    		                String name = describeTrack(item);
	    		                if (name.length() == 0) {
	    		    				name = getString(R.string.listening_to, 
	    		    						com.mivorio.dev627090.app638747.AppTheme.getAppName(this, themeId));
	    		                }
	    		                
	    		                intent = new Intent(Intent.ACTION_SEND);
	    		                intent.setType("text/plain");
	    		                intent.putExtra(Intent.EXTRA_TEXT, name);
	    					}
	    					else {
	    						String message = getString(R.string.error_could_not_get_selected_item);
	    						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    					}
	    				}
	    				else {
	    					String message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    				}
	    				if (intent != null) startActivity(intent);
    				}
    				break;

                case TRACK_INFO:
                    if (playlist != null) {
        				AudioItem item = playlist.getItem(index);
        				if (item != null) {
							item.source.isLive();
							// Setting pendingTrack before showDialog is what makes onPrepareDialog
							// start the fetch.
							pendingTrack = item; 
                			showDialog(DIALOG_WAITING);
        				}
                    }
                    break;

                case 11:
                	// Download the item and play it when finished
                	if (playlist != null) {
                		AudioItem item = playlist.getItem(index);
                		if (item != null && item.isDownloadable() && !item.source.isLive()) {
                			// With a connected cache service, the download starts directly and the
                			// break leaves the switch. Otherwise an intent starts
                			// AudioCacheService with the uri and the autoplay flag.
                			if (audioCacheService != null) {
                				audioCacheService.downloadItem(item.uri, false, true);
                				break;
                			}
                			Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                					null, getApplicationContext(), AudioCacheService.class);
                			intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", item.uri);
                			intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                			startService(intent);
                		}
                	}
                	break;

                case 12:
                	// Download the item without playing it
                	if (playlist != null) {
                		AudioItem item = playlist.getItem(index);
                		if (item != null && item.isDownloadable() && !item.source.isLive()) {
                			if (audioCacheService != null) {
                				audioCacheService.downloadItem(item.uri, false, false);
                				break;
                			}
                			Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                					null, getApplicationContext(), AudioCacheService.class);
                			intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", item.uri);
                			intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                			startService(intent);
                		}
                	}
                	break;

                // Cancelling needs a connected cache service; without one nothing happens.
                case 13:
                	if (playlist != null && audioCacheService != null) {
                		AudioItem item = playlist.getItem(index);
                		if (item != null) {
                			audioCacheService.cancelDownload(item.uri);
                		}
                	}
                	break;

                case 14:
                	// Groups 14 and 15 both just play the track.
                	playTrack(index);
                	break;

                case 15:
                	playTrack(index);
                	break;

                case 16:
                	// Pause the current track of this playlist
                	if (audioService != null && playlist != null
                			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                		audioService.startIndex = 0;
                		audioService.setAutoStart(false);
                		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                	}
                	break;

                case 17:
                	// Stop the current track of this playlist
                	if (audioService != null && playlist != null
                			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                		audioService.startIndex = 0;
                		audioService.setAutoStart(false);
                		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                	}
                	break;

                case 18:
                	// Rewind the track to its start
                	if (audioService != null && playlist != null) {
                		boolean changed;
                		// The player seeks to 0 only when this is the current track of the
                		// playlist being played. The cached progress is reset to 0 whenever a
                		// cache service is connected. The list redraws if either happened.
                		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                			audioService.startIndex = 0;
                			audioService.setAutoStart(false);
                			audioService.seekTo(0);
                			if (audioCacheService != null) {
                				audioCacheService.setItemProgress(playlist.getUri(index), 0);
                			}
                			changed = true;
                		}
                		else if (audioCacheService != null) {
                			audioCacheService.setItemProgress(playlist.getUri(index), 0);
                			changed = true;
                		}
                		else {
                			changed = false;
                		}
                		if (changed) {
                			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                			if (adapter != null) {
                				adapter.notifyDataSetChanged();
                			}
                		}
                	}
                	break;

                case 19:
                	// Delete the cached file
                	if (playlist != null) {
                		AudioItem item = playlist.getItem(index);
                		if (item != null) {
                			if (audioCacheService != null) {
                				audioCacheService.deleteItem(item.uri);
                				break;
                			}
                			Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE",
                					null, getApplicationContext(), AudioCacheService.class);
                			intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", item.uri);
                			startService(intent);
                		}
                	}
                	break;

                default:
                	return super.onContextItemSelected(aItem);
                }
                // Every listed group reports the event as consumed, even when its conditions
                // stopped it from acting.
                return true;
        }

        return super.onContextItemSelected(aItem);
	}
	
	/**
	 * Takes in playlists produced by the manager. isSamePlaylist is computed against the old
	 * playlist before it is replaced, and is false when no service is connected. That makes the
	 * later audioService calls run only with a service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// After a load, the stored modes override the playlist's own, the playlist is saved
			// again, and blinking starts if the service is paused on it.
			if ("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isSamePlaylist = false;
				}
				
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				
				// getCurrentPlaylist returns null when there is nothing to take, and then nothing
				// changes. The stored repeat and shuffle modes override whatever the loaded
				// playlist carries.
				Playlist loaded = Audio166129_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateIndicators();
	
	                savePlaylist();
					
			        if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
			        }
			        
	                updateSeekBar();
	                
	                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
	                	startBlinking();
	                }
				}
			}
			else if ("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isSamePlaylist = false;
				}
				
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				// No save here, because expandPlaylist asked the service to save after expanding.
				Playlist loaded = Audio166129_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateIndicators();

			        if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
			        }
				}
				
				hideRefreshProgress();
			}
			else if (!"com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				    switch (status) {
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED drives
	 * the buttons, blinking and seek bar, then redraws the list. POSITION_CHANGED moves the bar.
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
			if (isPlayingThisPlaylist()) {
	            if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
	            	String stateName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
	            	intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);

	            	PlaybackState state = PlaybackState.valueOf(stateName);
	            	
	            	switch (state) {
	                // Preparing already shows Pause and zeroes the position, so the bar does not
	                // keep the previous track's progress.
	                case Preparing:
				    	if (audioService != null) {
				        	setTitleText(audioService.getNowPlayingText());
				    	}
	                	updatePlayPauseButtons(true);
	                	stopBlinking();
                    	
		    			if (seekBar != null) {
		    				seekBar.setProgress(0);
		    			}
		    			setCurrentTimeText("0:00");
	                    break;
	                    
	                case Stopped:
	                	resetSeekBar();
                    	updatePlayPauseButtons(false);
                    	stopBlinking();
                    	
                    	// The title is blanked on stop unless it already reads no_track.
                    	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        			setTitleText("");
                    	}
	                    break;
	                    
	                case Playing:
	                	updateSeekBar();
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
	            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
	            }
	            else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
	            		int position = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
        				seekBar.setProgress(position);
        				setCurrentTimeText(TimeFormatter.format(position));
	            	}
	            }
				else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes no_track. While the service is stopped, real text is
					// blanked unless the title currently reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
	        				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    						text = "";
	    					}	    					
						}
					}
					setTitleText(text);
				}
	            else if (!"com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action)
	            		&& "com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
	            	String message = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
	            	if (message != null) {
	        			setTitleText(message);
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

}
