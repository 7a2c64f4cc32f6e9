/*
 * Each step sends an action intent through startService, then waits until the receiver registered
 * in listen() has collected the matching result broadcast. The tests cover a download that is
 * stored, answered from cache and deleted, and a delete that finishes after onDestroy. They also
 * cover error answers, cancelling a transfer in progress, and a cache list saved to a file that a
 * second Host's service loads. The broadcasts list is the only state shared between a send and its
 * await, which is why every send clears it first.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivorio.dev627090.app638747.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService driven by the intents the screens send; needs the stub server on port 8765. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action, extra and broadcast name below is this prefix plus a suffix, built by
	 * concatenation. These names must stay in step with those the service uses, or the awaits
	 * never match.
	 */
	private static final String P = "com.mivorio.dev627090.app638747.";
	/**
	 * The first test compares the cached bytes with stubs/media/remote.wav, so the stub server
	 * must serve that file at this path.
	 */
	private static final String REMOTE = "http://localhost:8765/remote.wav";
	private final Host host = new Host();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// One filter covers all six result broadcasts; await tells them apart by the suffix after
		// ".broadcast.".
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		// RECEIVER_NOT_EXPORTED refuses broadcasts from other apps; the service's broadcasts come
		// from this app and still arrive.
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private void send(Host to, String action, String extra, String value) {
		// Clearing before the request means await can only match an answer to this request, not a
		// leftover broadcast from an earlier step.
		broadcasts.clear();
		// Every request carries AUTOPLAY=true, and the first test checks that DOWNLOADED carries
		// it back.
		to.app.startService(new Intent(to.app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
				.putExtra(P + "extra." + extra, value).putExtra(P + "extra.AUTOPLAY", true));
	}

	private Intent await(Host on, String name) {
		// The lookup below depends on until returning only once a match exists; otherwise
		// findFirst().get() throws NoSuchElementException.
		on.until(() -> broadcasts.stream().anyMatch(i -> i.getAction().endsWith(".broadcast." + name)));
		return broadcasts.stream().filter(i -> i.getAction().endsWith(".broadcast." + name)).findFirst().get();
	}

	@Test
	public void downloadIsCachedAnsweredFromCacheAndDeleted() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		send(host, "DOWNLOAD", "FROM_URI", REMOTE);
		Intent done = await(host, "DOWNLOADED");
		File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		// Byte-for-byte equality with the stub's source file shows the whole body was written, not
		// just a prefix.
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote.wav").toPath()), Files.readAllBytes(file.toPath()));
		// Once DOWNLOADED is sent, no sibling file named path + ".part" may remain.
		assertFalse(new File(file + ".part").exists());
		assertEquals(CacheState.DOWNLOADED, cache.getItemStatus(REMOTE));

		send(host, "DOWNLOAD", "FROM_URI", REMOTE);
		// A repeat request for a cached uri must answer ALREADY_IN_CACHE with the same path as the
		// first download.
		assertEquals(file.getPath(), await(host, "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

		send(host, "DELETE", "FROM_URI", REMOTE);
		await(host, "DELETED");
		assertFalse(file.exists());
		// Deleting keeps the item, reset to READY with downloaded false, so getItem still returns
		// it rather than null.
		assertEquals(CacheState.READY, cache.getItem(REMOTE).state);
		assertFalse(cache.getItem(REMOTE).downloaded);
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		send(host, "DOWNLOAD", "FROM_URI", REMOTE);
		File file = new File(await(host, "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// deleteItem reports true straight away, but DELETED is awaited only after onDestroy. A
		// delete still running when the service is destroyed must therefore finish and broadcast.
		assertTrue(cache.deleteItem(REMOTE));
		cache.onDestroy();
		await(host, "DELETED");
		assertFalse(file.exists());
	}

	@Test
	public void htmlAndFailedAnswersEndInError() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Two failing uris, an HTML page and a path the stub lacks. Each must end in ERROR with
		// neither a final file nor a .part file left behind.
		for (String uri : new String[] {"http://localhost:8765/7.html", "http://localhost:8765/missing.wav"}) {
			send(host, "DOWNLOAD", "FROM_URI", uri);
			assertTrue(await(host, "ERROR").getStringExtra(P + "extra.FILE").contains(uri));
			assertEquals(CacheState.ERROR, cache.getItemStatus(uri));
			assertFalse(cache.isCached(uri));
			assertFalse(new File(cache.getItemPath(uri)).exists());
			assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() {
		String stream = "http://localhost:8765/stream";
		AudioCacheService cache = host.service(AudioCacheService.class);
		send(host, "DOWNLOAD", "FROM_URI", stream);
		// Cancelling is tried only once the item reports DOWNLOADING, so it reaches a transfer
		// that is already in progress.
		host.until(() -> cache.getItemStatus(stream) == CacheState.DOWNLOADING);
		cache.cancelDownload(stream);
		host.until(() -> cache.getItemStatus(stream) == CacheState.CANCELLED);
		File part = new File(cache.getItemPath(stream) + ".part");
		// The test polls for the .part file to go instead of asserting at once, so its removal may
		// come after CANCELLED is reported.
		host.until(() -> !part.exists());
		assertFalse(new File(cache.getItemPath(stream)).exists());
		assertFalse(cache.isCached(stream));
	}

	@Test
	public void savedCacheLoadsInANewService() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The item's state is set directly instead of downloading, so the save and load round trip
		// is checked on status, progress and the downloaded flag alone.
		cache.setItemStatus(REMOTE, CacheState.PAUSED);
		cache.setItemProgress(REMOTE, 1500);
		cache.setItemDownloaded(REMOTE, true);
		send(host, "SAVE_CACHE", "FILENAME", "Audio166097_cache.dat");
		assertEquals("Audio166097_cache.dat", await(host, "SAVED").getStringExtra(P + "extra.FILENAME"));
		// Destroying the first service before the second starts means any item the new one holds
		// can only have come from the saved file.
		cache.onDestroy();

		Host next = new Host();
		AudioCacheService loaded = next.service(AudioCacheService.class);
		// A name that was never saved must still answer LOADED, echo the filename, and add no
		// items.
		send(next, "LOAD_CACHE", "FILENAME", "never_saved.dat");
		assertEquals("never_saved.dat", await(next, "LOADED").getStringExtra(P + "extra.FILENAME"));
		assertFalse(loaded.hasItem(REMOTE));
		send(next, "LOAD_CACHE", "FILENAME", "Audio166097_cache.dat");
		await(next, "LOADED");
		CacheItem item = loaded.getItem(REMOTE);
		assertEquals(CacheState.PAUSED, item.state);
		assertEquals(1500, item.progress);
		assertTrue(item.downloaded);
	}
}
