/*
 * Drives an audio screen through Robolectric as a user would, checking that it lists the playlist,
 * plays and seeks through AudioService, blinks the time while paused, and keeps shuffle and repeat
 * across a restart. It also covers sharing, setting a ringtone and showing track info. Subclasses
 * pass the activity class to the constructor and may override rows and fileDescription. Each step
 * that taps the UI has Host run or idle before the test checks the result. The AudioService is set
 * up with Host before each test, before any screen starts, so that audio() and the screen's
 * controls can be compared.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every audio screen does, driven as a user would: the screen starts, its rows,
 * buttons and menus are tapped, and Host plays the system's part. A screen's test only names its
 * class; podcast screens extend PodcastScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	final Host host = new Host();
	/**
	 * The activity class under test. It also names the screen's resources; see array.
	 */
	final Class<? extends Activity> type;
	/**
	 * Set by start and replaced on each restart or recreate, so helpers always act on the latest
	 * activity.
	 */
	ActivityController<? extends Activity> screen;

	ScreenTest(Class<? extends Activity> type) {
		this.type = type;
	}

	/** Rows of the complete playlist: the asset, remote and live tracks (then a podcast's episodes). */
	int rows() {
		return 3;
	}

	@Before
	public void bindable() {
		host.service(AudioService.class);
	}

	Activity start() {
		// setup creates, starts and resumes the activity. The test then waits until the list's
		// adapter holds exactly rows() items, as the playlist may load after the screen appears.
		screen = Robolectric.buildActivity(type).setup();
		host.until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows());
		return screen.get();
	}

	String[] array(String kind) {
		Activity a = screen.get();
		// Looks up the screen's array by name. For example, class Audio166097 with kind "files"
		// gives Audio166097_track_files.
		return a.getResources().getStringArray(a.getResources().getIdentifier(type.getSimpleName() + "_track_" + kind, "array", a.getPackageName()));
	}

	RecyclerView list() {
		return (RecyclerView) screen.get().findViewById(R.id.recycler);
	}

	View row(int position) {
		// Scrolls first because findViewHolderForAdapterPosition returns null for a position that
		// has not been laid out.
		list().scrollToPosition(position);
		host.idle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	int visibility(int id) {
		return screen.get().findViewById(id).getVisibility();
	}

	void click(int id) {
		screen.get().findViewById(id).performClick();
		// Runs Host after the click so any work it started finishes before the test asserts.
		host.run();
	}

	void menu(int id) {
		shadowOf(screen.get()).clickMenuItem(id);
		host.run();
	}

	/** Long-presses a row and picks the context menu item with that title. */
	void contextMenu(int position, int title) {
		pick(position, title);
		host.run();
	}

	/** Picks the context menu item and leaves what it started waiting. */
	void pick(int position, int title) {
		row(position).performLongClick();
		host.idle();
		// The long press shows the context menu as an AlertDialog. Items are matched by their text
		// against the string resource, and the test fails if none matches.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		String wanted = screen.get().getString(title);
		for (int i = 0; i < items.getCount(); i++) {
			if (wanted.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no context menu item " + wanted);
	}

	void button(int which) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		host.idle();
	}

	View dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no dialog exists or the latest one is no longer showing, so
		// until-conditions can poll it.
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	void writeSettings(int mode) {
		// Sets this app's WRITE_SETTINGS app op: MODE_ERRORED denies writing system settings and
		// MODE_ALLOWED permits it.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	AudioService audio() {
		return host.service(AudioService.class);
	}

	@Test
	public void playlistShows() {
		start();
		for (int i = 0; i < rows(); i++) {
			// The first three rows take their titles from the array; rows 3 and 4 of a podcast
			// screen read "Episode 1" and "Episode 2".
			assertEquals(i < 3 ? array("titles")[i] : "Episode " + (i - 2), text(row(i), R.id.track_row_title));
		}
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		start();
		row(1).performClick();
		host.until(() -> audio().isPlaying());
		assertEquals(array("files")[1], audio().getCurrentItem().uri);
		assertEquals(array("titles")[1], text(screen.get().findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		click(R.id.next);
		host.until(() -> audio().isPlaying() && array("files")[2].equals(audio().getCurrentItem().uri));
		click(R.id.prev);
		host.until(() -> audio().isPlaying() && array("files")[1].equals(audio().getCurrentItem().uri));
		SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
		// Reports a user seek to 1000 ms, so the position is 1 whole second and the time reads
		// "0:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.run();
		assertEquals(1, audio().getPosition() / 1000);
		assertEquals("0:01", text(screen.get().findViewById(R.id.music_controls), R.id.time_current));
		click(R.id.pause);
		assertTrue(audio().isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// After stop the track title falls back to the no_track string, yet play still starts
		// playback again.
		menu(R.id.stop);
		assertTrue(audio().isStopped());
		assertEquals(screen.get().getString(R.string.no_track), text(screen.get().findViewById(R.id.music_controls), R.id.track_title));
		click(R.id.play);
		host.until(() -> audio().isPlaying());
	}

	@Test
	public void theCurrentTimeBlinksWhilePausedOnly() {
		start();
		row(1).performClick();
		host.until(() -> audio().isPlaying());
		// While playing, both samples must be VISIBLE. After pause, at least one sample must be
		// INVISIBLE.
		assertEquals(Set.of(View.VISIBLE), timeVisibilities());
		click(R.id.pause);
		assertTrue(timeVisibilities().contains(View.INVISIBLE));
	}

	/** What the current time shows over two blinks. */
	Set<Integer> timeVisibilities() {
		Set<Integer> seen = new HashSet<>();
		for (int blink = 0; blink < 2; blink++) {
			// Advances the main looper's clock by 500 ms and then samples the time view, twice.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(visibility(R.id.time_current));
		}
		return seen;
	}

	@Test
	public void shuffleAndRepeatPersistAcrossARestart() {
		start();
		// One tap of each indicator should turn shuffle on and set repeat to a single track. The
		// toolbar menu of the new activity must show both after the old one is destroyed.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		screen.pause().stop().destroy();
		host.run();
		start();
		host.idle();
		Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareSendsTheTrackText() {
		start();
		contextMenu(1, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is the listening_to string filled with the row's title, a space, and its
		// file.
		assertEquals(screen.get().getString(R.string.listening_to, array("titles")[1] + " " + array("files")[1]),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneGoesThroughThePermissionsToSetRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = start();
		// With the op denied, the screen first asks the user to open the write-settings page. Once
		// that returns with the op allowed, it requests storage permission. Only after that grant
		// does it set the ringtone.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		button(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aRingtoneRequestOutlivesARecreatedScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
		// The permission result goes to the recreated activity, which must still finish the
		// request the old one started.
		screen.recreate();
		host.until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows());
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.get(), RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aLiveStreamIsNotSetAsARingtone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = start();
		// Row 2 is the live stream: the screen shows a toast and leaves the default ringtone
		// unset.
		contextMenu(2, R.string.audio_context_menu_ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void trackInfoShowsTheAssetRemoteAndLiveItems() {
		start();
		for (int position = 0; position < 2; position++) {
			assertEquals(fileDescription(position), text(trackInfo(position, R.id.description_text), R.id.description_text));
		}
		// The live row waits for the stream status text, which must start with the online status
		// string.
		View live = trackInfo(2, R.id.shoutcast_text);
		assertEquals(array("descriptions")[2], text(live, R.id.description_text));
		assertTrue(text(live, R.id.shoutcast_text).startsWith(screen.get().getString(R.string.metadata_status_online)));
	}

	@Test
	public void trackInfoShowsTheYearTaggedInAnAsset() {
		// Maps every file descriptor to the key "asset", so the shadow retriever returns the date
		// below for an asset opened by descriptor. TrackInfo falls back to the date when no year
		// tag is set and keeps its first four characters, giving "2024".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_DATE, "20240101T000000.000Z");
		start();
		View info = trackInfo(0, R.id.description_text);
		// Screens that show only a file's own details leave the year row hidden.
		if (info.findViewById(R.id.year_text).getVisibility() == View.VISIBLE) {
			assertEquals("2024", text(info, R.id.year_text));
		}
	}

	/** Opens a row's track info dialog and waits until the view shows in it. */
	View trackInfo(int position, int shown) {
		// Android prepares a managed dialog on every showDialog, Robolectric only when it creates it.
		screen.get().removeDialog(2);
		contextMenu(position, R.string.audio_context_menu_track_info);
		// Waits until the wanted view is visible, since the dialog's content may be filled in
		// after it opens.
		host.until(() -> dialog() != null && dialog().findViewById(shown) != null
				&& dialog().findViewById(shown).getVisibility() == View.VISIBLE);
		return dialog();
	}

	/** What the track info dialog shows as a file's description. */
	String fileDescription(int position) {
		// Subclasses override this where the dialog shows something other than the array's
		// description.
		return array("descriptions")[position];
	}
}
