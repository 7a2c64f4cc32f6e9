/*
 * Checks that a playlist built from a screen's string arrays saves to and loads from a file, and
 * that the manager reports a status for each outcome: fresh, stale, not found, broken, expanded
 * and cancelled. Each manager test sends an intent through run, which starts the service, lets
 * Host work through it, and then reads the status the manager stored. Manager tests pass the
 * playlist through the manager's static cached playlist, so each one sets or clears that cache
 * before sending an intent. The remaining tests call Playlist directly to cover advance and
 * previous, shuffle, and the three ways of comparing playlists.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist model, and screen 097's manager driven by its intents (EXPAND reads the stub
 * server's podcast feed).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Key the playlists are built with; tests expect it back as the loaded playlist's folder and
	 * as the expanded playlist's id.
	 */
	private static final String KEY = "Audio166097/playlist_638747_627090_166097";
	/**
	 * An action is this prefix plus a verb: SAVE, LOAD, EXPAND or CANCEL.
	 */
	private static final String ACTION = "com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.action.";
	private static final String EXTRA = "com.mivorio.dev627090.app638747.PlaylistManager.extra.";
	private final Host host = new Host();

	/**
	 * Builds an explicit intent for the manager. The filename may be null, as the CANCEL intent
	 * shows.
	 */
	private Intent intent(String action, String filename) {
		return new Intent(ACTION + action).setClass(host.app, Audio166097_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * EXPAND also needs the resource ids of the four track arrays that describe the playlist's
	 * entries.
	 */
	private Intent expand() {
		return intent("EXPAND", "Audio166097_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio166097_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio166097_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio166097_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio166097_track_types);
	}

	/**
	 * The status is read only after host.run, so it reflects how this intent ended and not an
	 * earlier one.
	 */
	private PlaylistStatus run(Intent intent) {
		host.app.startService(intent);
		host.run();
		return Audio166097_PlaylistManager.readStatus(host.app);
	}

	/** As a screen builds it: the key, plus the tracks of its arrays when withResources is called. */
	private Playlist.PlaylistExpander expander(String key) {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(host.app);
		e.key = key;
		return e;
	}

	/**
	 * The same four arrays a screen uses, which give three tracks (see
	 * advanceAndPreviousFollowTheRepeatMode).
	 */
	private Playlist fromResources(String key) {
		return expander(key).withResources(host.app, R.array.Audio166097_track_files, R.array.Audio166097_track_titles,
				R.array.Audio166097_track_descriptions, R.array.Audio166097_track_types).build();
	}

	@Test
	public void saveThenLoadGivesBackTheSamePlaylist() {
		Playlist saved = fromResources(KEY);
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Makes index 1 current before shuffling, so the test also checks that the current index
		// and the shuffled order survive the save.
		saved.setCurrentIndex(1);
		saved.shuffle();
		Audio166097_PlaylistManager.setCachedPlaylist(saved);
		assertEquals(PlaylistStatus.SAVED, run(intent("SAVE", "Audio166097_playlist.json")));

		// Clears the cache so LOAD must read the file rather than return the object saved above.
		Audio166097_PlaylistManager.setCachedPlaylist(null);
		assertEquals(PlaylistStatus.FRESH, run(intent("LOAD", "Audio166097_playlist.json")));
		Playlist loaded = Audio166097_PlaylistManager.getCachedPlaylist();
		assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
		assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
		assertEquals(KEY, loaded.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		for (int i = 0; i < saved.size(); i++) {
			assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
		}
	}

	@Test
	public void anOldFileIsStaleAMissingOneNotFoundAndABrokenOneAnError() throws Exception {
		Audio166097_PlaylistManager.setCachedPlaylist(fromResources(KEY));
		assertEquals(PlaylistStatus.SAVED, run(intent("SAVE", "old.json")));
		// Waits 20 ms so the file is older than the 10 ms maximum age given to LOAD below, which
		// must then report STALE.
		Thread.sleep(20);
		assertEquals(PlaylistStatus.STALE, run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
		assertEquals(PlaylistStatus.NOT_FOUND, run(intent("LOAD", "missing.json")));
		// A file holding only '{' cannot be parsed, so loading it must report ERROR_LOADING rather
		// than NOT_FOUND.
		try (OutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write('{');
		}
		assertEquals(PlaylistStatus.ERROR_LOADING, run(intent("LOAD", "broken.json")));
	}

	@Test
	public void expandTurnsThePodcastEntryIntoTheFeedsEpisodes() {
		// The starting playlist has only the key, because withResources is not called; EXPAND
		// supplies the entries from the arrays.
		Audio166097_PlaylistManager.setCachedPlaylist(expander(KEY).build());
		assertEquals(PlaylistStatus.EXPANDED, run(expand()));
		Playlist p = Audio166097_PlaylistManager.getCachedPlaylist();
		assertEquals(KEY, p.id);
		assertEquals("Stub podcast", p.title);
		assertEquals(5, p.size());
		assertTrue(p.getItem(0).isAsset() && p.getItem(2).source.isLive());
		AudioItem episode = p.getItem(4);
		// The episode URI points at the stub server on localhost:8765, and the album and year come
		// from the feed.
		assertEquals("http://localhost:8765/episode2.wav", episode.uri);
		assertEquals("Episode 2", episode.title);
		assertEquals("Stub podcast", episode.album);
		assertEquals("2025", episode.year);
		assertTrue(episode.isDownloadable());
	}

	@Test
	public void cancelDuringExpansionEndsCancelledExpanding() throws Exception {
		// The feed request waits here until CANCEL has been handled, as on a slow network.
		final CountDownLatch fetching = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// A default ResponseCache is consulted before a URLConnection fetches. Its get blocks the
		// feed request: it first signals that fetching has begun, then waits until CANCEL has been
		// sent. Returning null lets the request go on to the network.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
				fetching.countDown();
				try {
					cancelled.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			Audio166097_PlaylistManager.setCachedPlaylist(expander(KEY).build());
			Audio166097_PlaylistManager manager = host.service(Audio166097_PlaylistManager.class);
			// onStartCommand is called directly, with start ids 1 and 2, so that CANCEL arrives
			// while EXPAND is still inside its feed request.
			manager.onStartCommand(expand(), 0, 1);
			assertTrue(fetching.await(10, TimeUnit.SECONDS));
			manager.onStartCommand(intent("CANCEL", null), 0, 2);
			cancelled.countDown();
			host.run();
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio166097_PlaylistManager.readStatus(host.app));
		} finally {
			// Removes the blocking cache so later requests in the same JVM are not held up.
			ResponseCache.setDefault(null);
		}
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = fromResources(KEY);
		assertEquals(3, p.size());
		// A fresh playlist advances to index 0, and previous from 0 returns false. At the last
		// index, an automatic advance returns false and the index stays at 2.
		assertTrue(p.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous());
		p.setCurrentIndex(2);
		assertFalse(p.advance(Playlist.PlaylistTrigger.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, an automatic advance replays index 2, while a manual advance past the
		// end still fails.
		assertTrue(p.advance(Playlist.PlaylistTrigger.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.advance(Playlist.PlaylistTrigger.MANUAL));
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		// With ALL_TRACKS, advancing from 2 wraps to 0 and previous from 0 wraps back to 2.
		assertTrue(p.advance(Playlist.PlaylistTrigger.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentItemCurrent() {
		Playlist p = fromResources(KEY);
		p.setCurrentIndex(1);
		AudioItem current = p.getCurrentItem();
		for (int i = 0; i < 20; i++) {
			p.shuffle();
			// assertSame checks identity, so the same item object must stay current after every
			// shuffle.
			assertSame(current, p.getCurrentItem());
		}
	}

	@Test
	public void comparisonsTellSamePlaylistObjectAndOrderApart() {
		Playlist a = fromResources(KEY);
		Playlist b = fromResources(KEY);
		assertTrue(a.isSamePlaylist(b) && a.hasSameOrder(b));
		// isEqualTo is true for a with itself but false for b, which was built with the same key
		// and arrays. isSamePlaylist is false for null and for a different key.
		assertTrue(a.isEqualTo(a));
		assertFalse(a.isEqualTo(b));
		assertFalse(a.isSamePlaylist(null) || a.isSamePlaylist(fromResources("other")));
		// Shuffles b until its first item differs from a's, so the two hold the same tracks in a
		// different order.
		while (b.getItem(0).isSameAs(a.getItem(0))) {
			b.shuffle();
		}
		assertTrue(a.isSamePlaylist(b));
		assertFalse(a.hasSameOrder(b));
	}
}
