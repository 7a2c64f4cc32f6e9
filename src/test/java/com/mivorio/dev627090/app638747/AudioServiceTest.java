/*
 * Exercises AudioService and SoundboardService through the intents the screens send, against a
 * three-item playlist: an APK asset, a remote file and a live stream. A receiver reduces each
 * broadcast to one short string in events, and take() drains that list, so each test can compare a
 * whole event sequence with List.of. play() advances the paused main looper's clock, which lets
 * tracks progress and complete without real time passing.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.mivorio.dev627090.app638747.";
	private final Host host = new Host();
	/**
	 * Filled by the receiver in arrival order and emptied only by take().
	 */
	private final List<String> events = new ArrayList<>();
	private Playlist playlist;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getAction().substring((PREFIX + "broadcast.").length());
				String state = intent.getStringExtra(PREFIX + "extra.STATE");
				AudioItem item = intent.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
				String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
				String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
				int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
				// The first present field wins: state (plus the item's title), then now-playing
				// text, then error, then seek position, else the bare action name. STATE_CHANGED
				// with state Playing and item B gives "Playing B". An empty now-playing text gives
				// "text ", and a broadcast with none of these fields, such as TRACK_CHANGED, gives
				// its name.
				events.add(state != null ? state + (item != null ? " " + item.title : "")
						: text != null ? "text " + text
						: error != null ? "error " + error
						: position != -1 ? "at " + position : name);
			}
		}, filter);
		// Titles A, B and C are what the event strings print, and the last argument gives each
		// item's kind.
		playlist = new Playlist.PlaylistExpander("Audio166097/playlist_638747_627090_166097", "Test")
				.expand(new String[] {"track1.wav", "http://localhost:8765/b.wav", "http://localhost:8765/stream"},
						new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "remote", "live"})
				.build();
	}

	private AudioService start(Class<? extends AudioService> type) {
		AudioService service = host.service(type);
		service.setPlaylist(playlist);
		return service;
	}

	private void send(AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, host.app, service.getClass());
		// -2 means no TRACK_INDEX extra is sent at all, so -1 remains a real value that a test can
		// send.
		if (index != -2) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		}
		host.app.startService(intent);
		host.run();
	}

	private List<String> take() {
		List<String> taken = new ArrayList<>(events);
		events.clear();
		return taken;
	}

	/**
	 * play(2000) lets a 2000 ms track run to completion, which the repeat-mode test relies on.
	 */
	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playWithTrackIndexPlaysThatTrackThroughPreparingThenPlaying() {
		AudioService service = start(AudioService.class);
		send(service, service.getPlayAction(), 1);
		// A play request emits four events in order: Preparing, TRACK_CHANGED, the new now-playing
		// text and Playing.
		assertEquals(List.of("Preparing B", "TRACK_CHANGED", "text B", "Playing B"), take());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertTrue(service.player.mediaPlayer.isPlaying());
		// The remote uri is handed to the player as its data source.
		assertEquals(DataSource.toDataSource("http://localhost:8765/b.wav"), shadowOf(service.player.mediaPlayer).getDataSource());
		assertEquals("B", service.getNowPlayingText());
		assertEquals(2000, service.getDuration());
		assertTrue(shadowOf(service).getLastForegroundNotification().extras.getString("android.text").startsWith("B ("));
	}

	@Test
	public void pauseStopSkipRewindAndSeekFollowTheirIntents() {
		AudioService service = start(AudioService.class);
		send(service, service.getPlayAction(), -1);
		// Half a second of playback lets the later position check tell a resume from a restart.
		// take() then discards the start-up events.
		play(500);
		take();
		send(service, service.getPauseAction(), -2);
		assertFalse(service.player.mediaPlayer.isPlaying());
		send(service, service.getPlayAction(), 0);
		// Play with index 0 on the paused current track resumes it: only Paused and Playing
		// appear, with no Preparing or TRACK_CHANGED.
		assertEquals(List.of("Paused A", "Playing A"), take());
		assertTrue(service.player.mediaPlayer.isPlaying());
		assertFalse("the asset plays from the APK", service.isStreaming());
		assertTrue("resumed where it paused", service.getPosition() >= 500);
		service.seekTo(100);
		host.run();
		assertEquals(List.of("at 100"), take());

		send(service, service.getNextAction(), -2);
		send(service, service.getNextAction(), -2);
		assertEquals("C", service.getCurrentItem().title);
		assertTrue(service.isStreaming());
		// A live stream reports -1 as its duration.
		assertEquals(-1, service.getDuration());
		send(service, service.getPrevAction(), -2);
		// Each skip emits the same four events, so after two nexts the prev's own events sit at
		// indexes 8 to 11.
		assertEquals(List.of("Preparing B", "TRACK_CHANGED", "text B", "Playing B"), take().subList(8, 12));

		send(service, service.getStopAction(), -2);
		// Stop reports the last item as stopped, clears the now-playing text and leaves the
		// foreground state.
		assertEquals(List.of("Stopped B", "text "), take());
		assertNull(service.getCurrentItem());
		assertTrue(shadowOf(service).isForegroundStopped());
		send(service, service.getNextAction(), -2);
		send(service, service.getNextAction(), -2);
		assertTrue("skipping past the end with repeat off stops", service.isStopped());
	}

	@Test
	public void soundboardActionsWorkAndPlayRestartsAPlayingSound() {
		AudioService service = start(SoundboardService.class);
		String action = PREFIX + "soundboard.action.";
		send(service, action + "PLAY", 0);
		play(1500);
		take();
		// Playing the index that is already playing, even 1500 ms in, restarts it from position 0
		// through a fresh Preparing instead of resuming.
		send(service, action + "PLAY", 0);
		assertEquals(List.of("Preparing A", "TRACK_CHANGED", "text A", "Playing A"), take());
		assertTrue(service.player.mediaPlayer.isPlaying());
		assertEquals(0, service.getPosition());

		send(service, action + "PAUSE_IF_PLAYING", -2);
		send(service, action + "PLAY_IF_PAUSED", -2);
		send(service, action + "PAUSE", -2);
		send(service, action + "PLAY_IF_PAUSED", -2);
		// PAUSE_IF_PLAYING pauses and PLAY_IF_PAUSED resumes, but after an explicit PAUSE the
		// PLAY_IF_PAUSED request does nothing. Four requests therefore yield only three events.
		assertEquals("a user's pause is not undone", List.of("Paused A", "Playing A", "Paused A"), take());
		send(service, action + "SKIP", -2);
		assertEquals("B", service.getCurrentItem().title);
		send(service, action + "REWIND", -2);
		assertEquals("A", service.getCurrentItem().title);
		// URL takes the sound from the intent's data uri instead of a track index, and the
		// now-playing text becomes that uri.
		host.app.startService(new Intent(action + "URL", Uri.parse("http://localhost:8765/remote.wav"), host.app, SoundboardService.class));
		host.run();
		assertEquals(DataSource.toDataSource("http://localhost:8765/remote.wav"), shadowOf(service.player.mediaPlayer).getDataSource());
		assertEquals("http://localhost:8765/remote.wav", service.getNowPlayingText());
		send(service, action + "STOP", -2);
		assertTrue(service.isStopped());
	}

	@Test
	public void completionAdvancesOrRepeatsByRepeatMode() {
		playlist = new Playlist.PlaylistExpander("AudioTest/two", "Test")
				.expand(new String[] {"http://localhost:8765/a.wav", "http://localhost:8765/b.wav"},
						new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"remote", "remote"})
				.build();
		AudioService service = start(AudioService.class);
		send(service, service.getPlayAction(), 0);
		// After 2000 ms, track A has completed and, with repeat off, B has taken over.
		play(2000);
		assertEquals("B", service.getCurrentItem().title);
		play(2000);
		assertTrue("the end of the list with repeat off stops", service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service, service.getPlayAction(), 0);
		take();
		// With ONE_TRACK, A's completion replays A, producing the same four start events again.
		play(2000);
		assertEquals(List.of("Preparing A", "TRACK_CHANGED", "text A", "Playing A"), take());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Starting on the last index under ALL_TRACKS shows the wrap: B's completion goes back to
		// A and keeps playing.
		send(service, service.getPlayAction(), 1);
		play(2000);
		assertEquals("A", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void unreadableItemsAndBadIndexesEndInError() {
		AudioService service = host.service(AudioService.class);
		// This service has no playlist set, so any index ends in "No track" with no Preparing.
		send(service, service.getPlayAction(), 0);
		assertEquals(List.of("error No track"), take());

		playlist = new Playlist.PlaylistExpander("AudioTest/none", "Test")
				.expand(new String[] {"missing.wav"}, new String[] {"M"}, new String[] {""}, new String[] {"asset"}).build();
		service.setPlaylist(playlist);
		// Index 3 is past the one-item list and fails the same way.
		send(service, service.getPlayAction(), 3);
		assertEquals(List.of("error No track"), take());
		send(service, service.getPlayAction(), 0);
		// An asset that cannot be opened still passes through Preparing, TRACK_CHANGED and its
		// text. Only then does the error come, followed by Stopped and a cleared text.
		assertEquals(List.of("Preparing M", "TRACK_CHANGED", "text M", "error Unable to play M", "Stopped M", "text "), take());
		assertTrue(service.isStopped());
	}
}
